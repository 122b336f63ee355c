/*
 * Builds the GroupComposer array for a sync run. For each of three SuperComposer groups (pending
 * delete transactions, own content, shared content) it keeps the SubComposers that the SyncAgent
 * also lists, creates a BaseComposer for each through ComposerFactory, and adds it to a new
 * GroupComposer. Groups that end up empty are dropped, and the remaining ones keep that fixed
 * order.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.BaseComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.ComposerFactory;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.GroupComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SubComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.SuperComposer;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates GroupComposers from {@link SuperComposer} parameters.
 */
public final class GroupComposerConverter {

    /**
     * Private constructor; the class only offers static methods.
     */
    private GroupComposerConverter() {
        // Utility class.
    }

    /**
     * Gets the GroupComposer:s that matches the given {@link SyncAgent}.
     * @param context The context
     * @param agent The event callback agent
     * @param httpStack The friendly HTTP connection representation
     * @return The GroupComposers that matched the agent, or empty array
     */
    public static GroupComposer[] getGroupComposers(Context context, SyncAgent agent,
                                             HttpStack httpStack) {
        // All three groups are built before any is filtered, and they are added in this fixed
        // order, so when non-empty the pending delete group comes first and the shared content
        // group last.
        GroupComposer myPendingDeleteTransactionsComposer =
                createGroupComposer(SuperComposer.MY_PENDING_DELETE_TRANSACTIONS,
                        context, agent, httpStack);
        GroupComposer myContentComposer =
                createGroupComposer(SuperComposer.MY_CONTENT,
                        context, agent, httpStack);
        GroupComposer sharedContentComposer =
                createGroupComposer(SuperComposer.SHARED_CONTENT,
                        context, agent, httpStack);

        List<GroupComposer> composers = new ArrayList<GroupComposer>();
        // Empty groups are skipped; if all three are empty the result is a zero-length array, not
        // null.
        if (!myPendingDeleteTransactionsComposer.isEmpty()) {
            composers.add(myPendingDeleteTransactionsComposer);
        }
        if (!myContentComposer.isEmpty()) {
            composers.add(myContentComposer);
        }
        if (!sharedContentComposer.isEmpty()) {
            composers.add(sharedContentComposer);
        }
        return composers.toArray(new GroupComposer[composers.size()]);
    }

    private static GroupComposer createGroupComposer(SuperComposer superComposer,
                                                     Context context, SyncAgent agent,
                                                     HttpStack httpStack) {
        GroupComposer groupComposer = new GroupComposer();
        // Matched subcomposers are added in the order getSubComposers yields them.
        for (SubComposer subComposer : superComposer.getSubComposers()) {
            if (match(agent, subComposer)) {
                BaseComposer composer = newComposer(context, subComposer, httpStack);
                groupComposer.addComposer(composer);
            }
        }
        return groupComposer;
    }

    /**
     * Compares by reference (==), not equals, so only the very same SubComposer instance matches.
     * Example: the agent lists A and C and the group has A, B, C; A and C get composers, B is
     * skipped.
     */
    private static boolean match(SyncAgent agent, SubComposer composerEntity) {
        boolean matched = false;
        for (SubComposer c : agent.getSubComposers()) {
            if (c == composerEntity) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private static BaseComposer newComposer(Context context, SubComposer subComposer,
                                            HttpStack httpStack) {
        return ComposerFactory.newComposer(context, httpStack, subComposer);
    }
}

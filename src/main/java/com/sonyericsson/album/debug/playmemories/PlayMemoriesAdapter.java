/*
 * Shows one list row for each Action constant, in declaration order. Each row's label and layout
 * come from the fields stored in the constant. getItemViewType reports each constant's ViewType,
 * so ListView recycles a row only into another row that uses the same layout. getView picks a
 * plain text row, a checkable row or a provider row. Checkable rows read their current on or off
 * state from DebugOptionsStore at every bind. Because of that, notifyDataSetChanged after a toggle
 * is enough to refresh the check marks. PlayMemoriesFragment uses getItem to turn a clicked
 * position back into an Action.
 */
package com.sonyericsson.album.debug.playmemories;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.DebugOptionsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing the PlayMemories debug actions.
 */
public class PlayMemoriesAdapter extends BaseAdapter {

    /**
     * Holds every Action exactly once. Position i is the i-th constant in declaration order, so
     * reordering the enum reorders the screen.
     */
    private final List<Action> mList;
    private final LayoutInflater mLayoutInflater;
    /**
     * Kept so isCheckedForAction can read the stored option values at bind time.
     */
    private final Context mContext;

    /**
     * Creates a PlayMemories adapter.
     * @param context the Context
     */
    public PlayMemoriesAdapter(Context context) {
        super();
        mContext = context;
        mList = new ArrayList<>();
        // values() is in declaration order, so FORCE_WEBLOGIN lands at position 0 and
        // FORCE_PMO_FUNCTION_TERMINATE at the last position.
        for (Action action : Action.values()) {
            mList.add(action);
        }
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(int position) {
        // Positions outside 0 to getCount() - 1 throw from ArrayList.get.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list never changes after construction, so the position works as a stable id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView needs a value from 0 to getViewTypeCount() - 1. With three ViewTypes that is 0
        // to 2, so the mType codes must stay contiguous from 0.
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        // Three constants, matching the 0 to 2 range of mType.
        return ViewType.values().length;
    }

    @Override
    @SuppressLint("CutPasteId")
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView passes back only views of the same view type, so a recycled view already has
        // the layout the matching case below expects.
        View view = convertView;
        Action action = mList.get(position);

        switch (action) {
            case CHANGE_SERVER:
            case CHANGE_AVAILABILITY:
            case CHANGE_STATUS:
            case CHANGE_NPAM_ENVIRONMENT:
            case UPLOAD_IMAGE:
            case SIGN_UP:
                if (view == null) {
                    view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
                }
                // The root of simple_list_item_1 is itself a TextView, so the row is cast directly
                // instead of being searched.
                TextView textView = (TextView)view;
                textView.setText(action.mText);
                break;
            case FORCE_WEBLOGIN:
            case INVALIDATE_TOKENS:
            case FORCE_PMO_FUNCTION_TERMINATE:
            case FORCE_PMO_TOS_ACCEPT_ERROR:
            case FORCE_PMO_TOS_REACCEPT_ERROR:
            case FORCE_NPAM_AUTHORIZATION_FAILURE:
                if (view == null) {
                    view = mLayoutInflater.inflate(
                        R.layout.list_item_debug_details_row, parent, false);
                }

                CheckedTextView checkedView = (CheckedTextView)
                        view.findViewById(R.id.list_item_row_title);
                checkedView.setText(action.mText);
                // Set on every bind, because a recycled row still carries the check state of the
                // action it showed before.
                checkedView.setChecked(isCheckedForAction(action));
                break;
            case START_PLAY_MEMORIES_SYNC:
                if (view == null) {
                    view = mLayoutInflater.inflate(R.layout.list_item_debug_pmo_provider, parent,
                            false);
                }
                TextView titleView = (TextView)view.findViewById(R.id.list_item_row_title);
                titleView.setText(action.mText);
                break;
            default:
                // Reached only by a constant that has none of the case labels above. A new Action
                // needs a case here as well as a ViewType.
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }

        return view;
    }

    /**
     * Returns false for any action with no stored toggle.
     */
    private boolean isCheckedForAction(Action action) {
        boolean checked = false;

        switch (action) {
            case FORCE_WEBLOGIN:
                checked = DebugOptionsStore.PlayMemories.getForceWeblogin(mContext);
                break;
            case INVALIDATE_TOKENS:
                checked = DebugOptionsStore.PlayMemories.shouldTokenBeInvalidated(mContext);
                break;
            case FORCE_PMO_FUNCTION_TERMINATE:
                checked = DebugOptionsStore.PlayMemories.isPmoFunctionTerminated(mContext);
                break;
            case FORCE_PMO_TOS_ACCEPT_ERROR:
                checked = DebugOptionsStore.PlayMemories.isPmoTosAcceptErrorForced(mContext);
                break;
            case FORCE_PMO_TOS_REACCEPT_ERROR:
                checked = DebugOptionsStore.PlayMemories.isPmoTosReacceptErrorForced(mContext);
                break;
            case FORCE_NPAM_AUTHORIZATION_FAILURE:
                checked = DebugOptionsStore.PlayMemories.isNpamAuthorizationFailureForced(mContext);
                break;
            default:
                break;
        }

        return checked;
    }

    /**
     * The mType values must match the layout each getView case inflates, or recycled rows would be
     * cast to the wrong view class.
     */
    private enum ViewType {
        TEXT_VIEW(0),
        CHECKED_TEXT_VIEW(1),
        PROVIDER_VIEW(2);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }

    /**
     * Represents a Playmemories action.
     */
    protected enum Action {
        FORCE_WEBLOGIN("Force web login(only NPAM v2.x at the moment)",
                ViewType.CHECKED_TEXT_VIEW),
        CHANGE_SERVER("Switch PlayMemories server", ViewType.TEXT_VIEW),
        CHANGE_AVAILABILITY("Override availability", ViewType.TEXT_VIEW),
        CHANGE_STATUS("Override status", ViewType.TEXT_VIEW),
        START_PLAY_MEMORIES_SYNC("Start PlayMemories sync service", ViewType.PROVIDER_VIEW),
        INVALIDATE_TOKENS("Invalidate tokens", ViewType.CHECKED_TEXT_VIEW),
        CHANGE_NPAM_ENVIRONMENT("Change NPAM v3.x environment", ViewType.TEXT_VIEW),
        FORCE_PMO_TOS_ACCEPT_ERROR("Force PMO ToS accept error", ViewType.CHECKED_TEXT_VIEW),
        FORCE_PMO_TOS_REACCEPT_ERROR("Force PMO ToS reaccept error", ViewType.CHECKED_TEXT_VIEW),
        FORCE_NPAM_AUTHORIZATION_FAILURE("Force NPAM authorization failure",
                ViewType.CHECKED_TEXT_VIEW),
        UPLOAD_IMAGE("Upload single image manually", ViewType.TEXT_VIEW),
        SIGN_UP("Sign up", ViewType.TEXT_VIEW),
        FORCE_PMO_FUNCTION_TERMINATE("Force PlayMemories function terminate",
                ViewType.CHECKED_TEXT_VIEW);

        /**
         * Label shown in the row, and used as its title in the checked and provider layouts.
         */
        private final String mText;
        /**
         * Decides both the recycling group and the getView case group. The two must agree for
         * every constant.
         */
        private final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }
}

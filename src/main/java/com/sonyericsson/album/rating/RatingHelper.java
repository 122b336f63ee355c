/*
 * Turns the pending rating toggles held by a Rater into batches of favorite actions, and converts
 * rating scores between the MediaStore scale and an online service's scale. getExecutorActions
 * first calls createAlbumItems, which sorts the Rater's requests into image, video, burst-cover
 * and predictive-capture-cover URI groups and loads album items for each non-empty group. It then
 * splits those items by their current favorite flag into a set batch and a clear batch. The two
 * score converters are independent of that path and keep no state.
 */
package com.sonyericsson.album.rating;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.AppendSelectionStrategy;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.MediaStoreConfig;
import com.sonyericsson.album.aggregator.properties.PdcPropertiesFactory;
import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.ExecutorActions;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * RatingHelper encapsulates methods needed for rating an item.
 */
public final class RatingHelper {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private RatingHelper() {
    }

    /**
     * Get the Executor actions.
     *
     * @param context The context.
     * @param rateHandler The Rater which contains all items with changed ratings.
     * @return The list of Executor actions.
     */
    public static List<Pair<ExecutorActions, List<AlbumItem>>> getExecutorActions(Context context, Rater rateHandler) {
        // The loaded items carry their stored state, not the rating held in the Rater, so the
        // current favorite flag alone picks the action for each item.
        List<AlbumItem> allItems = createAlbumItems(context, rateHandler);
        List<AlbumItem> favorites = new ArrayList<AlbumItem>();
        List<AlbumItem> nonFavorites = new ArrayList<AlbumItem>();
        for (AlbumItem item : allItems) {
            // A toggle flips the state: an item that is a favorite now goes to CLEAR_FAVORITE, and
            // any other item goes to SET_FAVORITE.
            if (item.isFavorite()) {
                favorites.add(item);
            } else {
                nonFavorites.add(item);
            }
        }
        List<Pair<ExecutorActions, List<AlbumItem>>> pairs =
                new ArrayList<Pair<ExecutorActions, List<AlbumItem>>>();
        // Empty batches add no pair, so a Rater with no requests gives an empty list; when both
        // pairs exist, SET_FAVORITE comes first.
        if (!nonFavorites.isEmpty()) {
            pairs.add(new Pair<ExecutorActions, List<AlbumItem>>(
                    ExecutorActions.SET_FAVORITE,
                    nonFavorites));
        }
        if (!favorites.isEmpty()) {
            pairs.add(new Pair<ExecutorActions, List<AlbumItem>>(
                    ExecutorActions.CLEAR_FAVORITE,
                    favorites));
        }
        return pairs;
    }

    private static List<AlbumItem> createAlbumItems(Context context, Rater rateHandler) {
        List<AlbumItem> result = new ArrayList<AlbumItem>();

        List<Uri> imageUris = new ArrayList<Uri>();
        List<Uri> videoUris = new ArrayList<Uri>();
        List<Uri> burstUris = new ArrayList<Uri>();
        List<Uri> pdcUris = new ArrayList<Uri>();
        for (RatingRequest item : rateHandler.getRatingRequests()) {
            // Burst and predictive-capture covers are routed by SomcMediaType before MediaType is
            // checked; other requests go by MediaType, and types other than image or video are
            // dropped without a query.
            switch (item.getSomcMediaType()) {
                case BURST_COVER:
                    burstUris.add(item.getUri());
                    break;
                case PREDICTIVE_CAPTURE_COVER:
                    pdcUris.add(item.getUri());
                    break;
                default:
                    switch (item.getMediaType()) {
                        case IMAGE:
                            imageUris.add(item.getUri());
                            break;
                        case VIDEO:
                            videoUris.add(item.getUri());
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Each group runs only when it has URIs, so no query is built from an empty URI list.
        if (!imageUris.isEmpty()) {
            String selection = Utils.getSelectionFromUriList(imageUris);
            result.addAll(AggregatorUtil.getAlbumItems(context, MediaStoreConfig.Images
                    .newQueryPropertiesBuilder(context)
                    .selection(selection)
                    .build()));
        }

        if (!videoUris.isEmpty()) {
            String selection = Utils.getSelectionFromUriList(videoUris);
            result.addAll(AggregatorUtil.getAlbumItems(context, MediaStoreConfig.Videos
                    .newQueryPropertiesBuilder(context)
                    .selection(selection)
                    .build()));
        }

        // Joins a group query's own selection with the URI selection through SqlOps.and, so group
        // results are narrowed to the listed URIs rather than replacing the group's filter; one
        // instance serves both group kinds.
        AppendSelectionStrategy selectionStrategy = new AppendSelectionStrategy() {

            @Override
            public String append(String selection, String uriSelection) {
                return SqlOps.and(selection, uriSelection);
            }
        };

        if (!burstUris.isEmpty()) {
            String selection = Utils.getSelectionFromUriList(burstUris);
            result.addAll(AggregatorUtil.getAlbumItems(context, BurstPropertiesFactory
                    .newGroupProperties(context, selection, selectionStrategy)));
        }

        if (!pdcUris.isEmpty()) {
            String selection = Utils.getSelectionFromUriList(pdcUris);
            result.addAll(AggregatorUtil.getAlbumItems(context, PdcPropertiesFactory
                    .newGroupProperties(context, selection, selectionStrategy)));
        }

        // Items come back grouped as images, videos, bursts, then predictive-capture covers; a URI
        // that no query matches adds nothing.
        return result;
    }

    /**
     * Return true because we support rating everywhere.
     *
     * @return true.
     */
    public static boolean isRatingSupported() {
        return true;
    }


    /**
     * Converts a MediaStore rating score (0-99) to the online service's 0-5 scale.
     *
     * @param mediaStoreScore the MediaStore score, or null if the item has none
     * @return the score on the online service's scale, {@link Ratings.PlayMemoriesScore#UNSET}
     *         for no rating
     */
    public static int mediaStoreToPlayMemoriesRating(Integer mediaStoreScore) {
        // Null is handled before Ratings.fromScore is called, so an item without a score maps to
        // UNSET instead of being converted.
        if (mediaStoreScore == null) {
            return Ratings.PlayMemoriesScore.UNSET;
        }
        // fromScore places the score in a rating band; any band other than the five favorite
        // levels, including the unrated one, falls to the default and returns UNSET.
        switch (Ratings.fromScore(mediaStoreScore)) {
            case LOWEST_FAVORITE:
                return Ratings.PlayMemoriesScore.LOWEST;
            case LOW_FAVORITE:
                return Ratings.PlayMemoriesScore.LOW;
            case MID_FAVORITE:
                return Ratings.PlayMemoriesScore.MID;
            case HIGH_FAVORITE:
                return Ratings.PlayMemoriesScore.HIGH;
            case HIGHEST_FAVORITE:
                return Ratings.PlayMemoriesScore.HIGHEST;
            default:
                return Ratings.PlayMemoriesScore.UNSET;
        }
    }

    /**
     * Converts a score on the online service's 0-5 scale to a MediaStore rating score.
     *
     * @param playMemoriesScore the online service's score
     * @return the MediaStore score of the same rating; values above 5 count as the highest and
     *         values below 1 as no rating
     */
    public static int playMemoriesToMediaStoreRating(int playMemoriesScore) {
        // Only the top level uses >=, so any score past HIGHEST, such as one above it, still maps
        // to MediaStoreScore.HIGHEST; the lower levels need an exact match.
        if (playMemoriesScore >= Ratings.PlayMemoriesScore.HIGHEST) {
            return Ratings.MediaStoreScore.HIGHEST;
        } else if (playMemoriesScore == Ratings.PlayMemoriesScore.HIGH) {
            return Ratings.MediaStoreScore.HIGH;
        } else if (playMemoriesScore == Ratings.PlayMemoriesScore.MID) {
            return Ratings.MediaStoreScore.MID;
        } else if (playMemoriesScore == Ratings.PlayMemoriesScore.LOW) {
            return Ratings.MediaStoreScore.LOW;
        } else if (playMemoriesScore == Ratings.PlayMemoriesScore.LOWEST) {
            return Ratings.MediaStoreScore.LOWEST;
        }
        // Reached by every score below LOWEST, negatives included, and these all map to
        // MediaStoreScore.UNSET.
        return Ratings.MediaStoreScore.UNSET;
    }
}

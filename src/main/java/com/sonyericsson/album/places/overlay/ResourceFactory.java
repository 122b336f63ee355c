package com.sonyericsson.album.places.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.sonyericsson.album.R;

/**
 * A factory of autonomous ressources to be used either in a carousel, globe-or map implementations.
 */
public class ResourceFactory {

    /**
     * A null family name gives the default typeface, here in bold.
     */
    private static final String TYPEFACE_DEFAULT = null;

    /**
     * Gets a text paint suitable for map view overlays.
     *
     * @param resources The resources to use.
     * @return The marker text paint.
     */
    public static Paint getTextPaint(Resources resources) {
        // Every call builds a new Paint owned by the caller. Centre alignment makes the x passed
        // to drawText the middle of the text. The text size comes from an integer resource and is
        // in pixels.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(TYPEFACE_DEFAULT, Typeface.BOLD));
        paint.setColor(resources.getColor(R.color.marker_badge_text_color));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(resources.getInteger(R.integer.marker_badge_text_size));
        return paint;
    }

    /**
     * Gets a text paint suitable for globe view overlays.
     *
     * @param resources The resources to use.
     * @return The marker text paint.
     */
    public static Paint getGlobeTextPaint(Resources resources) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(TYPEFACE_DEFAULT, Typeface.BOLD));
        paint.setColor(resources.getColor(R.color.marker_badge_text_color));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(resources.getInteger(R.integer.globe_marker_badge_text_size));
        return paint;
    }

    /**
     * Gets the marker badge margins suitable for map view overlays.
     *
     * @param resources The resources to use.
     * @return The marker badge margins.
     */
    public static ViewGroup.MarginLayoutParams getBadgeMargins(Resources resources) {
        // The zero-sized LayoutParams only satisfies the constructor. Only the left and top
        // margins are set, and the other two stay 0.
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));

        params.leftMargin = resources.getInteger(R.integer.marker_badge_x_margin);
        params.topMargin = resources.getInteger(R.integer.marker_badge_y_margin);
        return params;
    }

    /**
     * Gets the marker badge margins suitable for globe view overlays.
     *
     * @param resources The resources to use.
     * @return The marker badge margins.
     */
    public static ViewGroup.MarginLayoutParams getGlobeBadgeMargins(Resources resources) {
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));

        params.leftMargin = resources.getInteger(R.integer.globe_marker_badge_x_margin);
        params.topMargin = resources.getInteger(R.integer.globe_marker_badge_y_margin);
        return params;
    }

    /**
     * Gets the marker bitmap margins suitable for map view overlays.
     *
     * @param resources The resources to use.
     * @return The marker bitmap margins.
     */
    public static ViewGroup.MarginLayoutParams getMarkerBitmapMargins(Resources resources) {
        // The right margin is left at 0, and MarkerOverlayView.onMeasure() adds it to the width.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                new ViewGroup.LayoutParams(0, 0));
        margin.topMargin = resources.getInteger(R.integer.marker_bitmap_top_margin);
        margin.bottomMargin = resources.getInteger(R.integer.marker_bitmap_bottom_margin);
        margin.leftMargin = resources.getInteger(R.integer.marker_bitmap_left_margin);
        return margin;
    }

    /**
     * Gets the marker bitmap margins suitable for globe view overlays.
     *
     * @param resources The resources to use.
     * @return The marker bitmap margins.
     */
    public static ViewGroup.MarginLayoutParams getGlobeMarkerBitmapMargins(Resources resources) {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                new ViewGroup.LayoutParams(0, 0));
        margin.topMargin = resources.getInteger(R.integer.globe_marker_bitmap_top_margin);
        margin.bottomMargin = resources.getInteger(R.integer.globe_marker_bitmap_bottom_margin);
        margin.leftMargin = resources.getInteger(R.integer.globe_marker_bitmap_left_margin);
        return margin;
    }

    /**
     * Gets the marker badge text margins suitable for map view overlays.
     *
     * @param resources The resources to use.
     * @return The marker badge text margins.
     */
    public static ViewGroup.MarginLayoutParams getBadgeTextMargins(Resources resources) {
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));

        params.leftMargin = resources.getInteger(R.integer.marker_badge_text_x_margin);
        params.topMargin = resources.getInteger(R.integer.marker_badge_text_y_margin);
        return params;
    }

    /**
     * Gets the marker badge text margins suitable for globe view overlays.
     *
     * @param resources The resources to use.
     * @return The marker badge text margins.
     */
    public static ViewGroup.MarginLayoutParams getGlobeBadgeTextMargins(Resources resources) {
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));

        params.leftMargin = resources.getInteger(R.integer.globe_marker_badge_text_x_margin);
        params.topMargin = resources.getInteger(R.integer.globe_marker_badge_text_y_margin);
        return params;
    }

    /**
     * Gets a marker for map view overlays.
     *
     * @param resources The resources to use.
     * @param marker The marker mask to get: 0 normal, 1 pressed, 2 or 4 selected.
     * @return The marker bitmap.
     */
    public static Bitmap getMarker(Resources resources, int marker) {
        // Masks 2 and 4 share the selected pin, and any other value than 0, 1, 2 or 4 throws
        // IllegalArgumentException. Each call decodes a new bitmap, which is null if the resource
        // cannot be decoded.
        int id;
        switch (marker) {
            case MarkerOverlayItem.ITEM_STATE_PRESSED_MASK:
                id = R.drawable.map_pin_picture_pressed;
                break;
            case MarkerOverlayItem.ITEM_STATE_SELECTED_MASK:
            case MarkerOverlayItem.ITEM_STATE_FOCUSED_MASK:
                id = R.drawable.map_pin_picture_selected;
                break;
            case MarkerOverlayItem.ITEM_STATE_NORMAL_MASK:
                id = R.drawable.map_pin_picture_normal;
                break;
            default:
                throw new IllegalArgumentException("Did not recognise mask: " + marker);
        }
        return BitmapFactory.decodeResource(resources, id);
    }

    /**
     * Gets a marker for globe view overlays.
     *
     * @param resources The resources to use.
     * @param marker The marker mask to get: 0 normal, 1 pressed, 2 or 4 selected.
     * @return The marker bitmap.
     */
    public static Bitmap getGlobeMarker(Resources resources, int marker) {
        // Same mask rules as getMarker(), using the globe pin drawables.
        int id;
        switch (marker) {
            case MarkerOverlayItem.ITEM_STATE_PRESSED_MASK:
                id = R.drawable.globe_pin_picture_pressed;
                break;
            case MarkerOverlayItem.ITEM_STATE_SELECTED_MASK:
            case MarkerOverlayItem.ITEM_STATE_FOCUSED_MASK:
                id = R.drawable.globe_pin_picture_selected;
                break;
            case MarkerOverlayItem.ITEM_STATE_NORMAL_MASK:
                id = R.drawable.globe_pin_picture_normal;
                break;
            default:
                throw new IllegalArgumentException("Did not recognise mask: " + marker);
        }
        return BitmapFactory.decodeResource(resources, id);
    }

    /**
     * Gets the globe-carousel overlap video-play button.
     *
     * @param resources The resources to use.
     * @return The globe-carousel video overlay.
     */
    public static Bitmap getCarouselVideoOverlay(Resources resources) {
        // Decoded again on every call, so callers should keep the result rather than call this
        // once per draw.
        return BitmapFactory.decodeResource(resources, R.drawable.album_carusell_play_button);
    }

    /**
     * Gets the marker video overlay.
     *
     * @param resources The resources to use.
     * @return The marker video overlay.
     */
    public static Bitmap getMapPinOverlay(Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.map_pin_play);
    }

    /**
     * Gets the marker badge.
     *
     * @param resources The resources to use.
     * @return The marker badge.
     */
    public static Bitmap getBadge(Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.marker_badge);
    }

    /**
     * Gets a constructed globe marker-badge.
     *
     * @param resources The resources to use.
     * @return The globe marker badge.
     */
    public static Bitmap getGlobeBadge(Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.globe_marker_badge);
    }

}

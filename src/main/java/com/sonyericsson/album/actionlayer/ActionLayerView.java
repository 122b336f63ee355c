package com.sonyericsson.album.actionlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Minimal layout view for the action layer.
 */
public class ActionLayerView extends RelativeLayout {

    /**
     * @param context The context used.
     */
    public ActionLayerView(Context context) {
        super(context);
    }

    /**
     * @param context The context used.
     * @param attrs The XML attributes.
     */
    public ActionLayerView(Context context, AttributeSet attrs) {
        // Used when the view is inflated from an XML layout.
        super(context, attrs);
    }

    /**
     * @param context The context used.
     * @param attrs The XML attributes.
     * @param defStyle The default style.
     */
    public ActionLayerView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed unchanged to RelativeLayout as the default style attribute.
        super(context, attrs, defStyle);
    }

}

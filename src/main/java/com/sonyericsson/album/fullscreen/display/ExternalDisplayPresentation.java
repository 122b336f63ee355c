package com.sonyericsson.album.fullscreen.display;

import android.app.Presentation;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Presentation used to present on external displays.
 */
public class ExternalDisplayPresentation extends Presentation {
    private ExternalOutputTextureView mView;
    private ExternalDisplayRenderer mData;
    private DefaultStuff mGraphics;

    /**
     * Creates a new Presentation instance to present together with a renderer.
     * @param display The display to show the presentation on.
     * @param graphics Some default stuff.
     * @param data The renderer to render to the presentation.
     */
    public ExternalDisplayPresentation(Display display, DefaultStuff graphics,
            ExternalDisplayRenderer data) {
        // The presentation targets the given display, using the context held by DefaultStuff.
        super(graphics.mAndroidContext, display);
        mData = data;
        mGraphics = graphics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is attached to the renderer here, when show() first creates the dialog, not in
        // the constructor.
        mView = new ExternalOutputTextureView(getContext());
        mView.init(mGraphics, mData);
        setContentView(mView);

        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                // A transparent decor background leaves only the texture view's output visible.
                decorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}

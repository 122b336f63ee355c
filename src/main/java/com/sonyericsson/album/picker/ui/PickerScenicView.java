/*
 * GL view that hosts a PickerScenicApp: it creates that app for the base class and forwards
 * surface creation, focus, key and accessibility-focus events to it. Each forwarding method casts
 * getApp() to PickerScenicApp, which holds because createScenicAppInternal builds that type.
 */
package com.sonyericsson.album.picker.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.album.AbstractAlbumScenicView;
import com.sonyericsson.album.ScenicViewHelper;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Scenic view
 *
 */
public class PickerScenicView extends AbstractAlbumScenicView {

    public PickerScenicView(final Context context) {
        super(context);
    }

    public PickerScenicView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerScenicView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ScenicApp createScenicAppInternal(final AppCompatActivity activity, final UiDispatcher dispatcher, final LayoutSettings layout) {
        return new PickerScenicApp(activity, dispatcher, layout);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        // The clear color is derived from the view background and the app's background color
        // before the base class creates the surface.
        PickerScenicApp app = (PickerScenicApp) getApp();
        ScenicViewHelper.clearColor(getBackground(), app.getBackgroundColor());
        super.onSurfaceCreated(gl, config);
        // The base resume runs right after the surface exists.
        super.onResume();
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        PickerScenicApp app = (PickerScenicApp) getApp();
        // Only focus changes of this view itself are forwarded, and only once the app exists.
        if (app != null && view == this) {
            app.onFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returns the app's answer, which is false before the app's setup finishes.
        return ((PickerScenicApp) getApp()).onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The app never handles key-up, so this returns false.
        return ((PickerScenicApp) getApp()).onKeyUp(keyCode, event);
    }

    @Override
    protected void onAccessibilityFocusChanged(boolean focus) {
        super.onAccessibilityFocusChanged(focus);
        ((PickerScenicApp) getApp()).onAccessibilityFocusChanged(focus);
    }
}

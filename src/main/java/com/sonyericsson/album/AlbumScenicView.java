package com.sonyericsson.album;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.system.ScenicApp;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements a {@link AbstractAlbumScenicView} that acts as a default implementation where
 * the user can listen to user input events like onTouch, onKeyDown and so on. The user can
 * override these methods and receive events in its implementation. It is also possible to
 * create a class that extends {@link AbstractAlbumScenicView} from scratch in case that is
 * more suitable.
 */
public class AlbumScenicView extends AbstractAlbumScenicView {

    /**
     * Optional. When null, every input event falls through to the base view and focus changes are
     * dropped.
     */
    private UserInputListener mUserInputListener;

    /**
     * Constructor.
     *
     * @param context The context to run this view in
     */
    public AlbumScenicView(Context context) {
        super(context);
    }

    /**
     * Constructor. This constructor is used to inflate the view from XML. Do not use
     * this unless you know what you are doing.
     *
     * @param context The context to run this view in
     * @param attrs   XML attribute set supplied to the view
     */
    public AlbumScenicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor. This constructor is used to inflate the view from XML. Do not use
     * this unless you know what you are doing.
     *
     * @param context  The context to run this view in
     * @param attrs    XML attribute set supplied to the view
     * @param defStyle Style to apply to this view
     */
    public AlbumScenicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        AlbumScenicApp albumScenicApp = (AlbumScenicApp) getApp();

        // The cast holds because createScenicAppInternal below always builds an AlbumScenicApp.
        // The background clear color is applied before the base surface setup runs.
        ScenicViewHelper.clearColor(getBackground(), albumScenicApp.getBackgroundColor());
        super.onSurfaceCreated(gl, config);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The listener gets first chance at the touch. The base handler runs only when there is no
        // listener or it returns false.
        boolean result = mUserInputListener != null && mUserInputListener.onTouch(view, event);

        if (!result) {
            result = super.onTouch(view, event);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent keyEvent) {
        // Unlike onTouch, a set listener fully replaces the base key handling. Its result is
        // returned even when false.
        return mUserInputListener != null ? mUserInputListener.onKeyDown(keyCode, keyEvent)
                                          : super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Same rule as onKeyDown: with a listener present, the base class never sees key-up
        // events.
        return mUserInputListener != null ? mUserInputListener.onKeyUp(keyCode, keyEvent)
                                          : super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The base class is not called here, so without a listener focus changes have no effect.
        if (mUserInputListener != null) {
            mUserInputListener.onFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        boolean consumed = false;

        if (mUserInputListener != null) {
            consumed = mUserInputListener.onHoverEvent(event);
            // Focus is updated on every hover event while a listener is set, whether or not the
            // listener consumed it.
            changeFocus(event);
        }

        if (!consumed) {
            consumed = super.onHoverEvent(event);
        }
        return consumed;
    }

    public void setUserInputListener(UserInputListener userInputListener) {
        mUserInputListener = userInputListener;
    }

    @Override
    protected ScenicApp createScenicAppInternal(
            AppCompatActivity activity,
            UiDispatcher uiDispatcher,
            LayoutSettings settings) {

        // The app shares this view's EGL context manager.
        return new AlbumScenicApp(activity, uiDispatcher, settings, mEglContextManager);
    }

    @Override
    protected void onAccessibilityFocusChanged(boolean hasFocus) {
        // The base class handles the change before the listener is told.
        super.onAccessibilityFocusChanged(hasFocus);

        if (mUserInputListener != null) {
            mUserInputListener.onAccessibilityFocusChanged(hasFocus);
        }
    }
}

package com.sonyericsson.album.ui.components;

import android.view.KeyEvent;

import com.sonyericsson.album.scenic.component.scroll.MessageSceneNode;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal dialog that shows a message in the middle of a viewport.
 * <p>
 * <b>Note: All methods must be called on the GL thread.</b>
 */
public class UiDialog extends UiBase implements UiComponent {
    private static final String DIALOG_NODE_NAME = "UiDialog";

    /**
     * The scene node of the dialog; subclasses hang their own nodes under it.
     */
    protected final SceneNode mRoot;

    private final MessageSceneNode mMessageNode;

    private final List<OnClickListener> mListeners = new ArrayList<OnClickListener>();

    /**
     * Creates a dialog showing a message.
     *
     * @param defaultStuff {@link DefaultStuff} for setup.
     * @param viewport Index of the viewport (see LayoutSettings#mViewports) the dialog is shown in.
     * @param message The message to show.
     */
    public UiDialog(DefaultStuff defaultStuff, int viewport, String message) {
        super(new SceneNode(DIALOG_NODE_NAME));
        mRoot = getRoot();
        mMessageNode = new MessageSceneNode(defaultStuff, message, viewport);
        mRoot.addChild(mMessageNode);
    }

    @Override
    public void destroy() {
        mRoot.removeChild(mMessageNode);
        mMessageNode.destroy();
        mListeners.clear();
    }

    @Override
    public void onSurfaceChanged() {
        mMessageNode.onSurfaceChange();
    }

    @Override
    public void onFocusChanged(boolean focus) {
        // The message itself has no focused look.
    }

    @Override
    public void addOnClickListener(OnClickListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnClickListener(OnClickListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isTouchable() {
        return !mListeners.isEmpty();
    }

    @Override
    public boolean onDown(UiTouchEvent event) {
        if (mListeners.isEmpty()) {
            return false;
        }
        event.claimTouch(this);
        return true;
    }

    @Override
    public void onSingleTapUp(UiTouchEvent event) {
        for (OnClickListener listener : new ArrayList<OnClickListener>(mListeners)) {
            listener.onClick();
        }
    }

    /**
     * The message reacts to no key; keys go on to the dialog's children.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}

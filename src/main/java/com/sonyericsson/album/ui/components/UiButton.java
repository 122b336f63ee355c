/*
 * A scene-graph button drawn as a textured quad. For each of two Android layouts, normal and
 * pressed, the view is inflated, sized exactly to the button's pixel size, drawn into a bitmap and
 * bound as the texture of its own Material. The geometry node scales the shared quad mesh to that
 * pixel size converted to GL units, and swaps between the two materials on touch down and up;
 * focus tints the quad through a custom shader uniform. A tap, a long press, or center/enter while
 * focused calls every registered OnClickListener. onSurfaceChanged re-renders both textures and
 * reapplies the stored position, which is the only point where setPosition takes effect; destroy
 * releases both materials.
 */
package com.sonyericsson.album.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple user interface button.
 * <p>
 * <b>Note: All methods must be called on the GL thread.</b>
 */
public class UiButton extends UiBase implements UiComponent {
    private static final String BUTTON_GEO_NODE_NAME = "Button_Geometry_Node";
    private static final String BUTTON_NODE_NAME = "Button";
    /**
     * Label string.
     */
    private String mTextLabel = "Label";

    private final DefaultStuff mDefaultStuff;

    /**
     * Pixel position, converted to GL units only by updateGeometryNode.
     */
    private int mx;
    private int my;
    /**
     * Fixes both the bitmap size of each texture and the quad's scale.
     */
    private final int mPxWidth;
    private final int mPxHeight;

    private final GeometryNode mGeometryNode;

    /**
     * Created once; only the texture inside each material is replaced on reload.
     */
    private Material mNormalMaterial;
    private Material mPressedMaterial;

    /**
     * Only key clicks require focus; touch clicks ignore it.
     */
    private boolean mFocused;
    private static final float BUTTON_Z_OFFSET = .01f;
    private final List<OnClickListener> mListeners = new ArrayList<OnClickListener>();

    /**
     * Handle for the u_Value shader uniform, registered once when the class loads and used for the
     * focus tint.
     */
    private static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");

    /**
     * Creates a new UiButton with the given position, width and height. The
     * positional parameters are measured in pixels.
     *
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param width Button width.
     * @param height Button height.
     * @param defaultStuff {@link DefaultStuff} for setup.
     * @param label String to show on button.
     */
    public UiButton(int x, int y, int width, int height, DefaultStuff defaultStuff, String label) {
        super(new SceneNode(BUTTON_NODE_NAME));
        mx = x;
        my = y;
        mPxWidth = width;
        mPxHeight = height;
        mDefaultStuff = defaultStuff;
        mTextLabel = label;

        // Must run before updateGeometryNode, which assigns the normal material.
        loadMaterials();

        mGeometryNode = new GeometryNode(BUTTON_GEO_NODE_NAME, mDefaultStuff.mQuadMesh);
        updateGeometryNode();
        getRoot().addChild(mGeometryNode);
    }

    private void updateGeometryNode() {
        // Example: with mPxToGLRatio 0.01, an x of 200 pixels becomes 2.0 GL units.
        float glx = mx * mDefaultStuff.mLayoutSettings.mPxToGLRatio;
        float gly = my * mDefaultStuff.mLayoutSettings.mPxToGLRatio;
        float glwidth = mPxWidth * mDefaultStuff.mLayoutSettings.mPxToGLRatio;
        float glheight = mPxHeight * mDefaultStuff.mLayoutSettings.mPxToGLRatio;

        // The transform is reset on every call, so repeated updates replace earlier placement
        // instead of adding to it.
        mGeometryNode.getTransform().setIdentity()
                .translate(glx, gly, BUTTON_Z_OFFSET);
        mGeometryNode.getTransform().scale(glwidth, glheight, 1f);
        mGeometryNode.setMaterial(mNormalMaterial);
        // Plain white tint, the same value onFocusChanged uses for the unfocused state.
        mGeometryNode.getCustomUniform(u_Value_id).setVector4(1f, 1f, 1f, 1f);
    }

    private void loadMaterials() {
        // Existing materials are kept on reload; only their textures are re-rendered below.
        if (mNormalMaterial == null) {
            mNormalMaterial = new Material();
            mNormalMaterial.setShader(
                    mDefaultStuff.getShaderResources().get(ShaderResources.ShaderId.SIMPLE));

        }
        viewToMaterialLoader(R.layout.button_normal, mNormalMaterial);
        if (mPressedMaterial == null) {
            mPressedMaterial = new Material();
            mPressedMaterial.setShader(
                    mDefaultStuff.getShaderResources().get(ShaderResources.ShaderId.SIMPLE));
        }
        viewToMaterialLoader(R.layout.button_pressed, mPressedMaterial);
    }

    private void viewToMaterialLoader(int layout, Material material) {
        Canvas cvs = new Canvas();
        Texture buttonTex = new Texture();

        View view = View.inflate(mDefaultStuff.mAndroidContext, layout, null);
        // Each call allocates a new bitmap of mPxWidth by mPxHeight with 4 bytes per pixel.
        Bitmap bm = Bitmap.createBitmap(mPxWidth, mPxHeight, Bitmap.Config.ARGB_8888);

        // Starts from fully transparent pixels, so the areas the layout leaves undrawn stay
        // see-through.
        bm.eraseColor(0);
        cvs.setBitmap(bm);

        // EXACTLY forces the layout to the button's pixel size regardless of its own wishes.
        int w = View.MeasureSpec.makeMeasureSpec(mPxWidth, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(mPxHeight, View.MeasureSpec.EXACTLY);

        // Layouts without a button with that id are drawn without a label.
        Button theLabel = (Button)view.findViewById(R.id.button);
        if (theLabel != null) {
            theLabel.setText(mTextLabel);
        }

        view.measure(w, h);
        // Requests a fresh layout pass so layout below always recomputes.
        view.forceLayout();
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.draw(cvs);

        buttonTex.setBitmap(bm);
        // Removing first leaves only the newly drawn texture under the sampler name.
        material.removeTexture("s_Texture0");
        material.addTexture("s_Texture0", buttonTex);
    }

    @Override
    public void destroy() {
        // Both materials must exist here, which the constructor guarantees.
        mNormalMaterial.removeTexture("s_Texture0");
        mNormalMaterial.release();
        mPressedMaterial.removeTexture("s_Texture0");
        mPressedMaterial.release();
        mListeners.clear();
    }

    @Override
    public void onSurfaceChanged() {
        loadMaterials();
        updateGeometryNode();
        mGeometryNode.setMaterial(mNormalMaterial);
    }

    /**
     * Sets the position of the UiButton in pixels.
     *
     * @param x Horizontal offset in pixels.
     * @param y Vertical offset in pixels.
     */
    public void setPosition(int x, int y) {
        // Only stored; the quad moves on the next onSurfaceChanged.
        mx = x;
        my = y;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Center or enter clicks only while focused; other keys are left unhandled.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && mFocused) {
            for (OnClickListener listener : mListeners) {
                listener.onClick();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    @Override
    public void onLongPress(UiTouchEvent event) {
        // A long press counts as a click too.
        for (OnClickListener listener : mListeners) {
            listener.onClick();
        }
    }

    @Override
    public void onSingleTapUp(UiTouchEvent event) {
        for (OnClickListener listener : mListeners) {
            listener.onClick();
        }
    }

    @Override
    public void onUp(UiTouchEvent event) {
        // Restores the normal look before letting the base class handle the release.
        mGeometryNode.setMaterial(mNormalMaterial);
        super.onUp(event);
    }

    @Override
    public boolean onDown(UiTouchEvent event) {
        // This is used to say that this ui-element is interested of events up
        // to the corresponding onUp event.
        event.claimTouch(this);
        // Shows the pressed texture until onUp.
        mGeometryNode.setMaterial(mPressedMaterial);
        // Returning true keeps the gesture, so the later up, tap and long press reach this button.
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Key long presses, repeats and key ups are never consumed here.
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

    @Override
    public void addOnClickListener(OnClickListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnClickListener(OnClickListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onFocusChanged(boolean focus) {
        if (focus) {
            // Tints the quad with the shared highlight color while focused.
            mGeometryNode.getCustomUniform(u_Value_id).setVector4(mDefaultStuff.mHighlightColor);
        } else {
            mGeometryNode.getCustomUniform(u_Value_id).setVector4(1f, 1f, 1f, 1f);
        }
        // Stored last; onKeyDown reads it to decide whether key clicks fire.
        mFocused = focus;
    }

}

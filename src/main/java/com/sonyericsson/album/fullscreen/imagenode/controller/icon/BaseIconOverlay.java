/*
 * Scene node that renders an overlay icon as a textured quad and carries the behaviour shared by
 * the icon subclasses. The constructor loads the focus color, sets a default square mesh, hides
 * the node, clears the frame color and last asks the subclass for its material through
 * createMaterial. Sizing goes through updateIconDimension, which computes mesh and texture
 * selectors, writes them to node uniforms and to a ControlledMaterial if one is used, and rebuilds
 * the transform; getHitMesh derives a quad from the same selectors so hit tests match the drawn
 * size. Press whitening and the color amount are written to custom uniforms of the current
 * material, and TalkBack text comes from the subclass.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.fullscreen.image.ControlledMaterial;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.ui.banner.drawable.geometry.BannerQuad;
import com.sonyericsson.album.ui.geometry.mesh.ImageMesh;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * Base class for overlays that captures common icon handlers.
 */
public abstract class BaseIconOverlay extends GeometryNode implements IconOverlay {
    /**
     * White amount written while a touch is down on the icon; 0 clears it.
     */
    private static final float PRESSED_WHITE_AMOUNT = 0.5f;
    private static final float DEFAULT_ICON_ASPECT = 1f;
    /**
     * Frame thickness as a fraction of the icon width, e.g. width 200 gives 200 * 0.045 = 9.
     */
    private static final float FRAME_WIDTH_PERCENTAGE = 0.045f;

    protected ResourceLoader mResourceLoader;
    private final Vector3 mMeshSelect = new Vector3();
    private final Vector3 mTexSelect = new Vector3();
    private final Material mMaterial;

    /**
     * Uniform ids registered by name; u_White and u_Value are looked up on the material, the other
     * three on this node.
     */
    private final int u_White_id = ShaderMapping.addCustomMapping("u_White");
    private final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");
    private final static int u_FrameColor_id = ShaderMapping.addCustomMapping("u_FrameColor");
    private final static int u_MeshSelect_id = ShaderMapping.addCustomMapping("u_MeshSelect");
    private final static int u_TexSelect_id = ShaderMapping.addCustomMapping("u_TexSelect");

    /**
     * Cached on first use from whichever material is current at that moment.
     */
    private CustomUniform mColorAmountUniform;
    private CustomUniform mWhiteUniform;
    private Vector4 mFocusColor = new Vector4();

    private TalkBackHelper mTalkBackHelper;

    protected abstract Material createMaterial(ResourceLoader resourceLoader,
            MaterialController materialController);

    /**
     * Base class for overlay icons.
     * @param resourceLoader to create materials.
     * @param context current application context.
     * @param materialController current material controller.
     */
    public BaseIconOverlay(ResourceLoader resourceLoader,
            Context context,
            MaterialController materialController) {
        mResourceLoader = resourceLoader;
        mTalkBackHelper = new TalkBackHelper(context);
        loadColorFromResource(context);
        setMesh(new Quad(DEFAULT_ICON_ASPECT, DEFAULT_ICON_ASPECT));
        getRenderState().setDepthSortEnabled(true);
        // Runs before createMaterial, so if getMaterial is still null here the call returns early
        // without writing a uniform.
        updateColorAmount(1f);
        // Icons start hidden; owners show them explicitly.
        setVisible(false);
        // An all-zero frame color means no focus frame until setFrameVisibility(true).
        getCustomUniform(u_FrameColor_id).setVector4(0f, 0f, 0f, 0f);
        // Called from the base constructor, so subclass field initialisers have not run yet when
        // createMaterial executes.
        mMaterial = createMaterial(resourceLoader, materialController);
    }

    @Override
    public void destroy() {
        // Only drops references; the node stays in the scene until its owner removes the root.
        mResourceLoader = null;
        mTalkBackHelper = null;
    }

    @Override
    public boolean isIconPressed(Ray ray) {
        return hitTest(ray);
    }

    @Override
    public void onDown(Ray ray) {
        // Whitening starts only when the down event lands on the icon, whereas onUp and scroll
        // start clear it whatever the position.
        if (isIconPressed(ray)) {
            updateWhite(PRESSED_WHITE_AMOUNT);
        }
    }

    @Override
    public void onUp() {
        updateWhite(0f);
    }

    @Override
    public void onScrollStarted() {
        updateWhite(0);
    }

    @Override
    public void setMaterial(Material material) {
        super.setMaterial(material);
        // A newly set material starts with press whitening cleared.
        updateWhite(0);
    }

    @Override
    public void updateColorAmount(float progress) {
        Material material = getMaterial();
        if (material == null) {
            return;
        }

        if (mColorAmountUniform == null) {
            mColorAmountUniform = material.getCustomUniform(u_Value_id);
        }

        // The same value fills all four components of u_Value.
        float amount = progress;
        mColorAmountUniform.setVector4(amount, amount, amount, amount);
    }

    @Override
    public void setFrameVisibility(boolean visible) {
        CustomUniform uniform = getCustomUniform(u_FrameColor_id);
        if (visible) {
            // Uses the focus color loaded at construction, alpha unchanged.
            uniform.setVector4(mFocusColor.x, mFocusColor.y, mFocusColor.z, mFocusColor.w * 1.0f);
        } else {
            uniform.setVector4(0f, 0f, 0f, 0f);
        }
    }

    protected void updateIconDimension(float width, float height, float zPosition) {
        // Builds the selector vectors for this width at unit scale and square aspect, with a frame
        // proportional to the width; getHitMesh later reads the same vectors.
        ImageMesh.setMeshTexSelect(mMeshSelect, mTexSelect, width, 1.0f, DEFAULT_ICON_ASPECT,
                width * FRAME_WIDTH_PERCENTAGE);

        getCustomUniform(u_MeshSelect_id).setVector3(mMeshSelect);
        getCustomUniform(u_TexSelect_id).setVector3(mTexSelect);

        // The transform is rebuilt from identity on each call, so repeated sizing does not
        // accumulate: scale to width by height, then move along z.
        getTransform().setIdentity();
        getTransform().scale(width, height, DEFAULT_ICON_ASPECT);
        getTransform().translate(0f, 0f, zPosition);

        // A ControlledMaterial holds its own copies of the selectors, so they are copied in as
        // well.
        if (mMaterial instanceof ControlledMaterial) {
            ControlledMaterial material = (ControlledMaterial)mMaterial;
            material.getValues().mMeshSelect.set(mMeshSelect.x, mMeshSelect.y, mMeshSelect.z);
            material.getValues().mTexSelect.set(mTexSelect.x, mTexSelect.y, mTexSelect.z);
        }
    }

    public Mesh getHitMesh() {
        float width = ImageMesh.calcWidth(mMeshSelect);
        float height = ImageMesh.calcHeight(mMeshSelect);
        float left = ImageMesh.calcLeftTextureCoordinate(mTexSelect);
        float top = ImageMesh.calcTopTextureCoordinate(mTexSelect);
        float right = ImageMesh.calcRightTextureCoordinate(mTexSelect);
        float bottom = ImageMesh.calcBottomTextureCoordinate(mTexSelect);
        // A new quad is built on each call, so hit tests follow the latest updateIconDimension.
        return new BannerQuad(width, height, new RectF(left, top, right, bottom));
    }

    private boolean hitTest(Ray ray) {
        // A result of -1 is a miss; any other value counts as a hit against this node's transform.
        return getHitMesh().hitTest(ray, getTransform(), null, null) != -1;
    }

    private void updateWhite(float progress) {
        Material material = getMaterial();
        if (material == null) {
            return;
        }

        if (mWhiteUniform == null) {
            mWhiteUniform = material.getCustomUniform(u_White_id);
        }

        mWhiteUniform.setFloat(progress);
    }

    @Override
    public void playTalkBackItem() {
        // Nothing is spoken for empty text, as NoteIcon supplies, or after destroy has cleared the
        // helper.
        if (TextUtils.isEmpty(getTalkBackIconItem())) {
            return;
        }
        if (mTalkBackHelper == null) {
            return;
        }
        mTalkBackHelper.speakText(getTalkBackIconItem());
    }

    private void loadColorFromResource(Context context) {
        int color;

        // The color depends on whether TalkBack was enabled when the icon was built; it is not
        // read again later.
        if (mTalkBackHelper.isTalkBackEnabled()) {
            color = ContextCompat.getColor(context, R.color.accessibility_focus_color);
        } else {
            color = ContextCompat.getColor(context, R.color.material_accent);
        }
        // Unpacks ARGB from the packed int and scales each 0 to 255 channel, so 255 becomes about
        // 1.0 and 128 about 0.502.
        mFocusColor.w = 0.003921569f * ((color >> 24) & 0xFF);
        mFocusColor.x = 0.003921569f * ((color >> 16) & 0xFF);
        mFocusColor.y = 0.003921569f * ((color >> 8) & 0xFF);
        mFocusColor.z = 0.003921569f * (color & 0xFF);
    }

    @Override
    public SceneNode getRoot() {
        // The overlay is itself the scene node that owners attach and remove.
        return this;
    }
}

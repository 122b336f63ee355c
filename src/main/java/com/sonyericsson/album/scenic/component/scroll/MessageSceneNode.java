/*
 * Renders a text message into a texture and shows it on a quad in the scene. The constructor and
 * onSurfaceChange inflate the ui_dialog layout and set the message text. They lay the layout out
 * at the viewport's pixel size, then again at the text view's own height, and draw it into a
 * bitmap held by one material under "s_Texture0". updateMeshSize then scales the quad to the
 * viewport width and that text height. It reads the height stored while rendering, so the material
 * must be loaded before the mesh is sized. destroy detaches the quad and releases the material.
 */
package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Message shown when there is nothing to show.
 */
public class MessageSceneNode extends SceneNode {

    private final DefaultStuff mDefStuff;
    private final GeometryNode mGeoNode;
    /**
     * Created on the first loadMaterial call and kept for later surface changes; destroy relies on
     * it already existing.
     */
    private Material mMaterial;
    private final String mMessage;
    private final int mViewPort;
    /**
     * Pixel height of the message view from the latest render, written by viewToMaterialLoader and
     * read by updateMeshSize.
     */
    private int mTextHeight;

    /**
     * MessageSceneNode constructor.
     *
     * @param defaultStuff DefaultStuff to use.
     * @param message The message to show.
     * @param viewPort Index of the view port the message is shown in.
     */
    public MessageSceneNode(DefaultStuff defaultStuff, String message, int viewPort) {
        this("MessageSceneNode", defaultStuff, message, viewPort);
    }

    /**
     * MessageSceneNode constructor.
     *
     * @param name The name of this node.
     * @param defaultStuff DefaultStuff to use.
     * @param message The message to show.
     * @param viewPort Index of the view port the message is shown in.
     */
    public MessageSceneNode(String name, DefaultStuff defaultStuff, String message, int viewPort) {
        super(name);
        mViewPort = viewPort;
        mDefStuff = defaultStuff;
        mMessage = message;
        mGeoNode = new GeometryNode();

        mGeoNode.getCustomUniform(DefaultStuff.u_Value_id).setVector4(1, 1, 1, 1);

        mGeoNode.setMesh(mDefStuff.mQuadMesh);
        // Order matters: loadMaterial sets mTextHeight, which updateMeshSize turns into the quad's
        // height.
        mGeoNode.setMaterial(loadMaterial());
        updateMeshSize();
        addChild(mGeoNode);

    }

    /**
     * Renders the text again at the current viewport size into the same material, replacing its
     * texture, then resizes the quad to match.
     */
    public void onSurfaceChange() {
        mGeoNode.setMaterial(loadMaterial());
        updateMeshSize();
    }

    public void destroy() {
        removeChild(mGeoNode);
        mMaterial.removeTexture("s_Texture0");
        mMaterial.release();
    }

    private void updateMeshSize() {
        float vpWidth = mDefStuff.mLayoutSettings.mViewports[mViewPort].mGLWidth;
        // Converts the pixel text height to GL units, e.g. 100 px with a ratio of 0.01 gives a
        // quad 1.0 high.
        float newTextHeight = mTextHeight * mDefStuff.mLayoutSettings.mPxToGLRatio;
        // Shifts the quad up by half of the text height minus the top margin, e.g. (1.0 - 0.2) *
        // 0.5 = 0.4 GL units.
        float MoveYPos = (newTextHeight - mDefStuff.mLayoutSettings.mMessageMarginTop) * 0.5f;
        mGeoNode.getTransform().setIdentity().translate(0f, MoveYPos, 0f);
        mGeoNode.getTransform().scale(vpWidth, newTextHeight, 1f);
    }

    private Material loadMaterial() {
        if (mMaterial == null) {
            mMaterial = new Material();
            mMaterial.setShader(mDefStuff.getShaderResources().get(ShaderResources.ShaderId.SIMPLE));
        }

        viewToMaterialLoader(R.layout.ui_dialog, mMaterial);

        return mMaterial;
    }

    private void viewToMaterialLoader(int layoutID, Material material) {
        Canvas canvas = new Canvas();
        Texture texture = new Texture();
        mTextHeight = 0;

        // Viewport size in GL units converted to whole pixels; the int cast truncates.
        int width = (int)(mDefStuff.mLayoutSettings.mViewports[mViewPort].mGLWidth *
                mDefStuff.mLayoutSettings.mGLToPxRatio);
        int height = (int)(mDefStuff.mLayoutSettings.mViewports[mViewPort].mGLHeight *
                mDefStuff.mLayoutSettings.mGLToPxRatio);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        Context context = mDefStuff.mAndroidContext;
        // On a scalable display, the layout is inflated with the context ScalableDisplayUtils
        // builds for the physical display instead of the plain Android context.
        if (ScalableDisplayUtils.hasScalableDisplay(mDefStuff.mAndroidContext)) {
            context = ScalableDisplayUtils.createContextForPhysicalDisplay(
                    mDefStuff.mAndroidContext);
        }
        View dialogView = View.inflate(context, layoutID, null);

        TextView messageView = (TextView) dialogView.findViewById(R.id.message_view);
        if (messageView != null && mMessage != null) {
            messageView.setText(mMessage);
            setMarginToTextView(messageView);
        }
        // First pass at the full viewport size, only to learn how tall the message view becomes
        // with this text and width.
        dialogView.measure(widthSpec, heightSpec);
        dialogView.forceLayout();
        dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());

        // Lay out again with the height of the text only
        if (messageView != null) {
            mTextHeight = messageView.getHeight();
        }
        // Second pass with the height fixed to the text height, so the drawn layout fits the
        // smaller bitmap below.
        dialogView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(mTextHeight, View.MeasureSpec.EXACTLY));
        dialogView.forceLayout();
        dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, mTextHeight, Bitmap.Config.ARGB_8888);
        // Clears the bitmap to fully transparent so only the drawn view shows.
        bitmap.eraseColor(0);
        canvas.setBitmap(bitmap);
        dialogView.draw(canvas);
        texture.setBitmap(bitmap);

        // Drops the previous texture first so the material holds only the newest render under this
        // name.
        material.removeTexture("s_Texture0");
        material.addTexture("s_Texture0", texture);
    }

    private void setMarginToTextView(TextView messageView) {
        // In multi-window mode the layout's own margins are kept and no extra horizontal margin is
        // set.
        if (mDefStuff.mLayoutSettings.isInMultiWindowMode()) {
            return;
        }
        final int horizontalMargin = mDefStuff.mAndroidContext.getResources().
                getDimensionPixelSize(R.dimen.pinch_grid_no_content_horizontal_margin);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                messageView.getLayoutParams();
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        messageView.setLayoutParams(layoutParams);
    }
}

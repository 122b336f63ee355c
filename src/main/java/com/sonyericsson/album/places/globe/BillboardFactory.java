package com.sonyericsson.album.places.globe;

import android.content.Context;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Creates a billboard and texture based on item.
 *
 */
public class BillboardFactory {

    private final BillboardManager mBbm;
    private final Texture mMarkerTexture;
    private Quad mBillboardQuad = null;
    private BillboardController mBbController = null;
    private final float mBillboardWidth;
    private final float mBillboardHeight;
    private final BillboardTextureManager mTextureLoader;
    private final ShaderProgram mShader;

    /**
     * Creates a BillboardFactory with shader, context, texture loader and BillboardManager passed.
     *
     * @param bbManager BillboardManager
     * @param shader ShaderProgram
     * @param context Context
     * @param textureLoader BillboardTextureManager
     */
    public BillboardFactory(BillboardManager bbManager, ShaderProgram shader, Context context,
            BillboardTextureManager textureLoader) {
        mTextureLoader = textureLoader;
        mBbm = bbManager;
        mShader = shader;

        mMarkerTexture = new Texture();
        // The bitmap must be set before its size is read below.
        mMarkerTexture.setBitmap(mTextureLoader.getDefaultMarkerBitmap());
        // Marker size in world units is its pixel width over the display's short side, e.g. 64 px
        // on 1080 px gives about 0.059. The height keeps the bitmap's aspect ratio.
        mBillboardWidth = mMarkerTexture.getWidth() / mBbm.getDisplayWidth();
        mBillboardHeight = mBillboardWidth
                * ((float) mMarkerTexture.getHeight() / (float) mMarkerTexture.getWidth());

        // One quad and one controller are shared by every billboard. The controller's half width
        // is half the billboard height.
        mBillboardQuad = new Quad(mBillboardWidth, mBillboardHeight);
        mBbController = new BillboardController(mBillboardHeight * 0.5f);
    }

    /**
     * Creates a billboard using item passed.
     *
     * @param position Vector3
     *
     * @param id int item identifier
     * @return BillboardObject
     */
    public BillboardObject createBillboard(Vector3 position, int id) {
        BillboardObject billboard = new BillboardObject(position, id, mBbm);
        billboard.setTexture(mMarkerTexture);
        GeometryNode node = billboard.getBillboardNode();
        node.setMesh(mBillboardQuad);
        node.addController(mBbController);
        Material material = node.getMaterial();
        material.setShader(mShader);

        return billboard;
    }

    public void resume() {
        // Re-sets the bitmap on the shared texture that every billboard starts with. Width and
        // height are not recomputed.
        mMarkerTexture.setBitmap(mTextureLoader.getDefaultMarkerBitmap());
    }

    /**
     * @return the billboard width
     */
    public float getBillboardWidth() {
        return mBillboardWidth;
    }
    /**
     * @return the billboard height
     */
    public float getBillboardHeight() {
        return mBillboardHeight;
    }
}

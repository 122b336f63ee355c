/*
 * Builds a TileTree around a preview TextureRef that the caller owns, loads tiles for a 400x300
 * image and releases them. It then checks that the tree gave back every preview reference it took:
 * after the caller's own decRef, the texture is gone.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import static org.junit.Assert.assertNull;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileTreeTest {

    @Test
    public void releasingTheTilesDropsTheTreesPreviewReference() {
        TextureRef preview = new TextureRef(new Texture());
        // The 400x300 image size matches the size passed to loadTiles below.
        TileTree tree = new TileTree(new TileLoader(null, null, 256, 1), 400, 300,
                new TileDataPool(4), new MaterialController((ShaderProgram) null), preview, 0);
        tree.loadTiles(400, 300, new DisplayInfo(RuntimeEnvironment.getApplication()), 0);
        tree.releaseTiles();

        preview.decRef();
        assertNull("the caller held the last reference", preview.get());
    }
}

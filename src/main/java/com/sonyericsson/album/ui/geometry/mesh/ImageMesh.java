package com.sonyericsson.album.ui.geometry.mesh;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;

/**
 * The unit quad a grid image is drawn on. One mesh is shared by all grid items; each item picks
 * its own size and texture crop with two uniforms, the way {@link OverlayMesh} does:
 * <ul>
 * <li>position = a_PosA * u_MeshSelect.x + a_PosB * u_MeshSelect.y + a_PosC * u_MeshSelect.z,
 * where a_PosA is the full quad (-0.5..0.5) and a_PosB and a_PosC widen it horizontally and
 * vertically;</li>
 * <li>texture coordinate = a_TexA * u_TexSelect.x + a_TexB * u_TexSelect.y + a_TexC *
 * u_TexSelect.z, where a_TexA maps the whole texture (v grows downwards) and a_TexB and a_TexC
 * move the left/right and top/bottom edges inwards.</li>
 * </ul>
 * The selects (1, 0, 0) give the full quad with the full texture. The item node is scaled to the
 * layouted size, and the image is inset by the frame width so that the background node behind it
 * shows as the frame.
 */
public class ImageMesh extends Mesh {

    private static final float H = 0.5f;

    /**
     * Per vertex: a_PosA, a_PosB, a_PosC, a_Normal, a_TexA, a_TexB, a_TexC. Vertices in strip
     * order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {
            -H, -H, 0f, -H, 0f, 0f, 0f, -H, 0f, 0f, 0f, 1f, 0f, 1f, H, 0f, 0f, -H,
            H, -H, 0f, H, 0f, 0f, 0f, -H, 0f, 0f, 0f, 1f, 1f, 1f, -H, 0f, 0f, -H,
            -H, H, 0f, -H, 0f, 0f, 0f, H, 0f, 0f, 0f, 1f, 0f, 0f, H, 0f, 0f, H,
            H, H, 0f, H, 0f, 0f, 0f, H, 0f, 0f, 0f, 1f, 1f, 0f, -H, 0f, 0f, H,
    };

    /**
     * Creates the shared image mesh.
     */
    public ImageMesh() {
        setMeshType(5); // Triangle strip
        clearEntries();
        addEntry("a_PosA", VertexBuffer.Precision.Float, 3);
        addEntry("a_PosB", VertexBuffer.Precision.Float, 3);
        addEntry("a_PosC", VertexBuffer.Precision.Float, 3);
        addEntry("a_Normal", VertexBuffer.Precision.Float, 3);
        addEntry("a_TexA", VertexBuffer.Precision.Float, 2);
        addEntry("a_TexB", VertexBuffer.Precision.Float, 2);
        addEntry("a_TexC", VertexBuffer.Precision.Float, 2);
        setVertexData(VERTICES);
        setIndices(new short[] {0, 1, 2, 3});
        AABB aabb = new AABB();
        aabb.set(-H, -H, 0f, H, H, 0f);
        setBoundingVolume(aabb);
        buildMetadata();
    }

    /**
     * Computes the selects that inset the image by the frame and crop its texture to fill the
     * inset area without distortion.
     *
     * @param meshSelect receives the mesh select
     * @param texSelect receives the texture select
     * @param layoutAspectRatioX the layouted item width as a share of the surface width
     * @param contentAspectRatio width / height of the item's content box
     * @param imageAspectRatio width / height of the image
     * @param frameWidth the frame width as a share of the surface width
     */
    public static void setMeshTexSelect(Vector3 meshSelect, Vector3 texSelect,
            float layoutAspectRatioX, float contentAspectRatio, float imageAspectRatio,
            float frameWidth) {
        // The frame as a share of the item width, and of its height. For example a frame of 0.01
        // of the surface on an item a tenth of the surface wide is 0.1 of the item width.
        float frameX = layoutAspectRatioX > 0f ? Math.min(frameWidth / layoutAspectRatioX, H) : 0f;
        float frameY = Math.min(frameX * contentAspectRatio, H);
        float width = 1f - 2f * frameX;
        float height = 1f - 2f * frameY;
        meshSelect.set(1f, width - 1f, height - 1f);

        // Center crop: the side of the image that is relatively longer than the inset area is
        // cut on both ends.
        float areaAspectRatio = height > 0f ? contentAspectRatio * width / height : 1f;
        float cropX = 1f;
        float cropY = 1f;
        if (imageAspectRatio > areaAspectRatio) {
            cropX = areaAspectRatio / imageAspectRatio;
        } else if (imageAspectRatio > 0f) {
            cropY = imageAspectRatio / areaAspectRatio;
        }
        texSelect.set(1f, 1f - cropX, 1f - cropY);
    }

    /**
     * @param meshSelect a mesh select
     * @return the width of the quad in item units
     */
    public static float calcWidth(Vector3 meshSelect) {
        return meshSelect.x + meshSelect.y;
    }

    /**
     * @param meshSelect a mesh select
     * @return the height of the quad in item units
     */
    public static float calcHeight(Vector3 meshSelect) {
        return meshSelect.x + meshSelect.z;
    }

    /**
     * @param texSelect a texture select
     * @return the u coordinate at the left edge
     */
    public static float calcLeftTextureCoordinate(Vector3 texSelect) {
        return H * texSelect.y;
    }

    /**
     * @param texSelect a texture select
     * @return the u coordinate at the right edge
     */
    public static float calcRightTextureCoordinate(Vector3 texSelect) {
        return texSelect.x - H * texSelect.y;
    }

    /**
     * @param texSelect a texture select
     * @return the v coordinate at the top edge
     */
    public static float calcTopTextureCoordinate(Vector3 texSelect) {
        return H * texSelect.z;
    }

    /**
     * @param texSelect a texture select
     * @return the v coordinate at the bottom edge
     */
    public static float calcBottomTextureCoordinate(Vector3 texSelect) {
        return texSelect.x - H * texSelect.z;
    }
}

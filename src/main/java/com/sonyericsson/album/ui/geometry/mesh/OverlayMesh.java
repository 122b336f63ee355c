package com.sonyericsson.album.ui.geometry.mesh;

import com.sonyericsson.album.ui.badges.BadgeOverlaySystem;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.util.CustomUniform;
import com.sonyericsson.scenicx.textureutils.RegionMap;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Mesh used to show UI overlays, such as the selected mark and badges.
 */
public class OverlayMesh extends Mesh {

    private static final int BADGE_NBR_OF_VERTICES = 4;

    /**
     * 24 vertices are six quads of four: frame 0-3, center 4-7, three badge slots 8-19 and select
     * mark 20-23. Each quad's vertices are ordered top-left, bottom-left, top-right, bottom-right.
     */
    private static final int NBR_OF_VERTICES = 24; // Total number of vertices in the mesh

    private static final int SELECT_VTX_0 = 20; // The select mark vertex index

    private static final int CENTER_VTX_0 = 4; // The center mark vertex index

    private static final int BADGE_0_VTX_0 = 8; // The first badge vertex index

    private static final int BADGE_1_VTX_0 = 12; // The second badge vertex index

    private static final int BADGE_2_VTX_0 = 16; // The third badge vertex index

    private static final int UV_NBR_OF_PROPERTIES = 2;
    private static final int U = 0;
    private static final int V = 1;

    private static final float BH = 0.8f; // Badge height
    private static final float BW = 0.8f; // Badge width

    private static final float BZOFF = 0.00014999999f; // Badges z offset

    private static final float OLX = -0.5f; // Overlay left X coordinate
    private static final float ORX = +0.5f; // Overlay right X coordinate
    private static final float OBY = -0.5f; // Overlay bottom Y coordinate
    private static final float OTY = +0.5f; // Overlay top Y coordinate

    private static final int MAX_NBR_OF_DYNAMIC_BADGES = 3;
    /**
     * Each drawn quad takes six indices. At most the center, three badges and the select mark are
     * written: 5 × 6 = 30, which fits.
     */
    private static final int MAX_NBR_OF_INDICES = 36; // Size of the index buffer

    private static final float B0LA = -0.5f; // Zeroth left A coordinate
    private static final float B0LB = -0.5f; // Zeroth left B coordinate
    private static final float B0LC = -0.5f; // Zeroth left C coordinate
    private static final float B0RA = -0.5f; // Zeroth right A coordinate
    /**
     * Badge slots sit side by side along B. Their right edges are at -0.5 + 0.8 = 0.3, then 1.1
     * and 1.9.
     */
    private static final float B0RB = OLX + BW; // Zeroth right B coordinate
    private static final float B0RC = -0.5f; // Zeroth right C coordinate
    private static final float B0BA = -0.5f; // Zeroth bottom A coordinate
    private static final float B0BB = -0.5f; // Zeroth bottom B coordinate
    private static final float B0BC = -0.5f; // Zeroth bottom C coordinate
    private static final float B0TA = -0.5f; // Zeroth top A coordinate
    private static final float B0TB = -0.5f; // Zeroth top B coordinate
    private static final float B0TC = OBY + BH; // Zeroth top C coordinate
    private static final float B1LA = -0.5f; // First left A coordinate
    private static final float B1LB = OBY + BH; // First left B coordinate
    private static final float B1LC = -0.5f; // First left C coordinate
    private static final float B1RA = -0.5f; // First right A coordinate
    private static final float B1RB = OLX + 2.0f * BW; // First right B coordinate
    private static final float B1RC = -0.5f; // First right C coordinate
    private static final float B1BA = -0.5f; // First bottom A coordinate
    private static final float B1BB = -0.5f; // First bottom B coordinate
    private static final float B1BC = -0.5f; // First bottom C coordinate
    private static final float B1TA = -0.5f; // First top A coordinate
    private static final float B1TB = -0.5f; // First top B coordinate
    private static final float B1TC = OBY + BH; // First top C coordinate
    private static final float B2LA = -0.5f; // Second left A coordinate
    private static final float B2LB = OLX + 2.0f * BW; // Second left B coordinate
    private static final float B2LC = -0.5f; // Second left C coordinate
    private static final float B2RA = -0.5f; // Second right A coordinate
    private static final float B2RB = OLX + 3.0f * BW; // Second right B coordinate
    private static final float B2RC = -0.5f; // Second right C coordinate
    private static final float B2BA = -0.5f; // Second bottom A coordinate
    private static final float B2BB = -0.5f; // Second bottom B coordinate
    private static final float B2BC = -0.5f; // Second bottom C coordinate
    private static final float B2TA = -0.5f; // Second top A coordinate
    private static final float B2TB = -0.5f; // Second top B coordinate
    private static final float B2TC = OBY + BH; // Second top C coordinate

    // Frame coordinates:
    private static final float FW = 1.2f; // Frame width
    private static final float FH = 1.2f; // Frame height
    private static final float FRB = ORX; // Frame right B coordinate
    private static final float FLB = FRB - FW; // Frame left B coordinate
    private static final float FTB = OTY; // Frame top B coordinate
    private static final float FBB = 0.5f; // Frame bottom B coordinate
    private static final float FRA = 0.5f; // Frame right A coordinate
    private static final float FLA = 0.5f; // Frame left A coordinate
    private static final float FTA = 0.5f; // Frame top A coordinate
    private static final float FBA = 0.5f; // Frame bottom A coordinate
    private static final float FRC = 0.5f; // Frame right C coordinate
    private static final float FLC = 0.5f; // Frame left C coordinate
    private static final float FTC = 0.5f; // Frame top C coordinate
    private static final float FBC = -0.70000005f; // Frame bottom C coordinate

    private static final float SW = 1.2f; // Select mark width
    private static final float SH = 1.2f; // Select mark height
    private static final float SRB = 0.70000005f; // Select mark right B coordinate
    private static final float SLB = SRB - SW; // Select mark left B coordinate
    private static final float STB = FTB; // Select mark top B coordinate
    private static final float SBB = 0.5f; // Select mark bottom B coordinate
    private static final float SRA = -0.5f; // Select mark right A coordinate
    private static final float SLA = -0.5f; // Select mark left A coordinate
    private static final float STA = 0.5f; // Select mark top A coordinate
    private static final float SBA = 0.5f; // Select mark bottom A coordinate
    private static final float SRC = -0.5f; // Select mark right C coordinate
    private static final float SLC = -0.5f; // Select mark left C coordinate
    private static final float STC = 0.5f; // Select mark top C coordinate
    private static final float SBC = -0.70000005f; // Select mark bottom C coordinate

    // Rectangular (4 vertex) area Z-offsets (from mesh origin):
    private static final float ZOFF = 0.0001f; // Overlay item z offset
    private static final float FZOFF = 0.0f; // Frame z offset
    /**
     * The z offsets layer the quads: frame 0, badges about 0.00015, center 0.0002 and select mark
     * 0.0003. The select mark is frontmost and the frame rearmost.
     */
    private static final float SZOFF = ZOFF + 0.0002f; // Select mark z offset

    private static final float VW = 2.0f; // View width
    private static final float VH = 2.0f; // View height
    private static final float VRB = 1.0f; // View right B coordinate
    private static final float VLB = VRB - VW; // View left B coordinate
    private static final float VTB = 0.0f; // View top B coordinate
    private static final float VBB = 0.0f; // View bottom B coordinate
    private static final float VRA = 0.0f; // View right A coordinate
    private static final float VLA = 0.0f; // View left A coordinate
    private static final float VTA = 0.0f; // View top A coordinate
    private static final float VBA = 0.0f; // View bottom A coordinate
    private static final float VRC = 0.0f; // View right C coordinate
    private static final float VLC = 0.0f; // View left C coordinate
    private static final float VTC = 1.0f; // View top C coordinate
    private static final float VBC = -1.0f; // View bottom C coordinate

    private static final float VZOFF = 0.0002f; // View z offset

    private static final float HEIGHT = 1.0f; // Overlay height
    private static final float WIDTH = 1.0f; // Overlay width

    // Each vertex: position A, position B, position C and normal.
    private static final float[] sBaseVertexData = {
            // Frame:
            FLA, FTA, FZOFF, FLB, FTB, FZOFF, FLC, FTC, FZOFF, 0.0f, 0.0f, 1.0f, // 0 top-left
            FLA, FBA, FZOFF, FLB, FBB, FZOFF, FLC, FBC, FZOFF, 0.0f, 0.0f, 1.0f, // 1 bottom-left
            FRA, FTA, FZOFF, FRB, FTB, FZOFF, FRC, FTC, FZOFF, 0.0f, 0.0f, 1.0f, // 2 top-right
            FRA, FBA, FZOFF, FRB, FBB, FZOFF, FRC, FBC, FZOFF, 0.0f, 0.0f, 1.0f, // 3 bottom-right

            // CENTER_VTX_0:
            VLA, VTA, VZOFF, VLB, VTB, VZOFF, VLC, VTC, VZOFF, 0.0f, 0.0f, 1.0f, // 0 top-left
            VLA, VBA, VZOFF, VLB, VBB, VZOFF, VLC, VBC, VZOFF, 0.0f, 0.0f, 1.0f, // 1 bottom-left
            VRA, VTA, VZOFF, VRB, VTB, VZOFF, VRC, VTC, VZOFF, 0.0f, 0.0f, 1.0f, // 2 top-right
            VRA, VBA, VZOFF, VRB, VBB, VZOFF, VRC, VBC, VZOFF, 0.0f, 0.0f, 1.0f, // 3 bottom-right

            // BADGE_0_VTX_0:
            B0LA, B0TA, BZOFF, B0LB, B0TB, BZOFF, B0LC, B0TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B0LA, B0BA, BZOFF, B0LB, B0BB, BZOFF, B0LC, B0BC, BZOFF, 0.0f, 0.0f, 1.0f,
            B0RA, B0TA, BZOFF, B0RB, B0TB, BZOFF, B0RC, B0TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B0RA, B0BA, BZOFF, B0RB, B0BB, BZOFF, B0RC, B0BC, BZOFF, 0.0f, 0.0f, 1.0f,

            // BADGE_1_VTX_0:
            B1LA, B1TA, BZOFF, B1LB, B1TB, BZOFF, B1LC, B1TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B1LA, B1BA, BZOFF, B1LB, B1BB, BZOFF, B1LC, B1BC, BZOFF, 0.0f, 0.0f, 1.0f,
            B1RA, B1TA, BZOFF, B1RB, B1TB, BZOFF, B1RC, B1TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B1RA, B1BA, BZOFF, B1RB, B1BB, BZOFF, B1RC, B1BC, BZOFF, 0.0f, 0.0f, 1.0f,

            // BADGE_2_VTX_0:
            B2LA, B2TA, BZOFF, B2LB, B2TB, BZOFF, B2LC, B2TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B2LA, B2BA, BZOFF, B2LB, B2BB, BZOFF, B2LC, B2BC, BZOFF, 0.0f, 0.0f, 1.0f,
            B2RA, B2TA, BZOFF, B2RB, B2TB, BZOFF, B2RC, B2TC, BZOFF, 0.0f, 0.0f, 1.0f,
            B2RA, B2BA, BZOFF, B2RB, B2BB, BZOFF, B2RC, B2BC, BZOFF, 0.0f, 0.0f, 1.0f,

            // SELECT_VTX_0:
            SLA, STA, SZOFF, SLB, STB, SZOFF, SLC, STC, SZOFF, 0.0f, 0.0f, 1.0f, // 0 top-left
            SLA, SBA, SZOFF, SLB, SBB, SZOFF, SLC, SBC, SZOFF, 0.0f, 0.0f, 1.0f, // 1 bottom-left
            SRA, STA, SZOFF, SRB, STB, SZOFF, SRC, STC, SZOFF, 0.0f, 0.0f, 1.0f, // 2 top-right
            SRA, SBA, SZOFF, SRB, SBB, SZOFF, SRC, SBC, SZOFF, 0.0f, 0.0f, 1.0f, // 3 bottom-right
    };

    private final VertexBuffer mUVVertexBuffer;
    private final VertexBuffer mAlphaBuffer;
    private final VertexBuffer mIndexVertexBuffer;
    private final AABB mAabb;

    private static final float GRID_VS_FULLSCREEN_SCALE_FACTOR = 0.6f;

    private static final float INTERPOLATE_SCALE_FACTOR = 4.0f;

    private static final int NO_BADGE = -1;

    private final BadgeOverlaySystem mBadgeOverlaySystem;

    /**
     * Scratch array for one quad's UVs (2 floats × 4 vertices), reused by putUV so no call
     * allocates.
     */
    final private float[] mMeshUVTmp = new float[UV_NBR_OF_PROPERTIES * BADGE_NBR_OF_VERTICES];
    /**
     * CPU copy of every vertex's alpha. Uploads copy ranges from it, so it must stay complete, not
     * just hold changed values.
     */
    final private float[] mAlphaValues = new float[NBR_OF_VERTICES];

    /**
     * Managed by OverlayMeshCache. mRefCount counts current users; mCacheKey is the badge mask the
     * mesh was last set up with.
     */
    int mRefCount = 0;
    int mCacheKey = 0;

    /**
     * @return a fresh VertexBuffer instance, for reuse in all OverlayMesh instances.
     */
    public static VertexBuffer createBaseVertexBuffer() {
        return new VertexBuffer(sBaseVertexData);
    }

    /**
     * Constructor for this mesh.
     * @param baseVertexBuffer VertexBuffer for the vertex data, common to all meshes.
     * @param badgeSystem Reference to the badge system for accessing badge texture data.
     */
    public OverlayMesh(VertexBuffer baseVertexBuffer,
            BadgeOverlaySystem badgeSystem) {
        // Three vertex streams are bound below: 0 the shared base data, 1 per-mesh UVs, 2 per-mesh
        // alpha.
        super(3);
        mBadgeOverlaySystem = badgeSystem;
        setMeshType(5); // Triangle strip
        // The base buffer is shared by every mesh from the same cache.
        setVertexData(0, baseVertexBuffer);
        mUVVertexBuffer = new VertexBuffer(new float[NBR_OF_VERTICES * UV_NBR_OF_PROPERTIES]);
        setVertexData(1, mUVVertexBuffer);
        mAlphaBuffer = new VertexBuffer(new float[NBR_OF_VERTICES]);
        setVertexData(2, mAlphaBuffer);
        // Every vertex starts fully opaque, and all 24 values are uploaded at once.
        initAllAlphaValues(1.0f);
        // setup() rewrites this buffer's contents. Only the first entries, up to the draw range it
        // sets, are drawn.
        mIndexVertexBuffer = new VertexBuffer(new short[MAX_NBR_OF_INDICES]);
        setIndices(mIndexVertexBuffer);
        // Stream 0 holds 12 floats per vertex, matching the sBaseVertexData rows: three positions,
        // then the normal.
        addEntry(0, "a_PosA", VertexBuffer.Precision.Float, 3);
        addEntry(0, "a_PosB", VertexBuffer.Precision.Float, 3);
        addEntry(0, "a_PosC", VertexBuffer.Precision.Float, 3);
        addEntry(0, "a_Normal", VertexBuffer.Precision.Float, 3);
        addEntry(1, "a_TexCoord", VertexBuffer.Precision.Float, 2);
        addEntry(2, "a_Alpha", VertexBuffer.Precision.Float, 1);
        // Bounding volume:
        mAabb = new AABB();
        // The box spans -0.5..0.5 in x and y, and z from 0 to VZOFF.
        mAabb.set(OLX, OBY, 0.0f, ORX, OTY, VZOFF);
        setBoundingVolume(mAabb);
    }

    @Override
    public void release() {
        // Only this mesh's own buffers are released; the shared base buffer is left for the other
        // meshes.
        mUVVertexBuffer.release();
        mAlphaBuffer.release();
        mIndexVertexBuffer.release();
        super.release();
    }

    /**
     * Set up the UVs and draw indices for the badges in the given mask.
     * @param badgeIndexMask bitmask of Badges that are to be displayed.
     */
    public void setup(int badgeIndexMask) {
        FloatBuffer fbuf = mUVVertexBuffer.getFloatBuffer();
        ShortBuffer ibuf = getIndices().getShortBuffer();
        // If either buffer is unavailable, nothing is written and the previous UVs and draw range
        // remain.
        if (fbuf != null && ibuf != null) {
            int totalIndexCount = 0;
            // Indices are written from the start on every call. Entries left over from an earlier,
            // longer setup are not drawn, because the range is set to totalIndexCount.
            ibuf.position(0);

            // Add the center mark:
            if (((1 << BadgeOverlaySystem.Badge.VIDEO.getId()) & badgeIndexMask) != 0) {
                int centerbadgeIndex = BadgeOverlaySystem.Badge.VIDEO.getId();
                RegionMap.UVRegion centerbadgeUVRegion = mBadgeOverlaySystem
                        .getUVRegion(centerbadgeIndex);
                // A requested overlay without a UV region is not drawn.
                if (centerbadgeUVRegion != null) {
                    putUV(CENTER_VTX_0, centerbadgeUVRegion, fbuf);
                    // The duplicated first and last indices form degenerate triangles, so separate
                    // quads join into one strip.
                    ibuf.put(CENTER_INDICES);
                    totalIndexCount += CENTER_INDICES.length;
                }
            }

            // Add the badges (badge ids 1 to 10):
            int badgeOffsetCount = 0; // Dynamic offset
            // Ids are scanned in ascending order and at most three slots are filled. When more
            // than three bits are set, the lower ids win.
            for (int badgeIndex = 1; badgeIndex <= 10
                    && badgeOffsetCount < MAX_NBR_OF_DYNAMIC_BADGES;
                    ++badgeIndex) {
                // Bit n of the mask selects badge id n. Shifting an int requires ids below 32.
                if (((1 << badgeIndex) & badgeIndexMask) != 0) {
                    RegionMap.UVRegion badgeUVRegion = mBadgeOverlaySystem
                            .getUVRegion(badgeIndex);
                    if (badgeUVRegion != null) {
                        // Update buffer with UV for the specified region:
                        putUV(BADGE_0_VTX_0 // Start offset
                                + (badgeOffsetCount * BADGE_NBR_OF_VERTICES),
                                badgeUVRegion, fbuf);
                        // Append this mesh to the index buffer:
                        ibuf.put(BADGES_INDICES[badgeOffsetCount]);
                        // Slots fill in order. The second badge shown always uses vertices 12-15,
                        // whatever its id.
                        totalIndexCount += BADGES_INDICES[badgeOffsetCount].length;
                    }
                    // The slot is consumed even when the region is null, so that badge counts
                    // toward the limit of three.
                    badgeOffsetCount++;
                }
            }
            // Add the select mark:
            if (((1 << BadgeOverlaySystem.Badge.SELECTED.getId()) & badgeIndexMask) != 0) {
                int selectBadgeIndex = BadgeOverlaySystem.Badge.SELECTED.getId();
                RegionMap.UVRegion selectBadgeUVRegion = mBadgeOverlaySystem
                        .getUVRegion(selectBadgeIndex);
                if (selectBadgeUVRegion != null) {
                    putUV(SELECT_VTX_0, selectBadgeUVRegion, fbuf);
                    ibuf.put(SELECT_INDICES);
                    totalIndexCount += SELECT_INDICES.length;
                }
            }
            // Update indices:
            getIndices().setDataDirty();
            // Only the indices written in this call are drawn. With no matching bits the count is
            // 0.
            setDrawIndexRange(0, totalIndexCount);
            // Update UVs:
            mUVVertexBuffer.setDataDirty();
        }
    }

    /**
     * Computes the select mark weights and uploads them to the uniform.
     * @param widthBeforeTranform object width before it has been transformed.
     * @param isInIconView true if some kind of icon view.
     * @param xUnnormalized coordinate used when not in icon view
     * @param yUnnormalized coordinate used when in icon view
     * @param absAlpha The alpha value for rendering.
     * @param vertexShaderUniformS Vertex shader uniform for uploading the scale to.
     */
    public static void updateMeshSelect(float widthBeforeTranform, boolean isInIconView,
            float xUnnormalized, float yUnnormalized, float absAlpha,
            CustomUniform vertexShaderUniformS) {

        // Example: absAlpha 1 and coordinate 0.5 give 1 × 0.6 × 1.5 = 0.9. A coordinate of 2 gives
        // width 0.
        float selectWidth = absAlpha * GRID_VS_FULLSCREEN_SCALE_FACTOR * (2 -
                (isInIconView
                ? yUnnormalized
                : xUnnormalized));
        if (isInIconView) {
            // Division here, so a widthBeforeTranform of 0 gives an infinite or NaN scale.
            float scale = selectWidth / widthBeforeTranform;
            vertexShaderUniformS.setVector3(1.0f - scale, scale, selectWidth);
        } else {
            // Here the width is multiplied, not divided, and the second and third components swap
            // roles compared with the icon view.
            float scale = widthBeforeTranform * selectWidth;
            vertexShaderUniformS.setVector3(1.0f - scale, selectWidth, scale);
        }
    }

    /**
     * Computes the select mark weights for list views and uploads them to the uniform.
     * @param widthBeforeTranform object width before it has been transformed.
     * @param coordinateUnnormalized coordinate at entry to the view
     * @param absAlpha The alpha value for rendering.
     * @param vertexShaderUniformS Vertex shader uniform for uploading the scale to.
     */
    public static void updateMeshSelectForList(float widthBeforeTranform,
            float coordinateUnnormalized, float absAlpha, CustomUniform vertexShaderUniformS) {

        // Same result as the icon-view branch of updateMeshSelect, with the coordinate passed in
        // directly.
        float selectWidth = absAlpha * GRID_VS_FULLSCREEN_SCALE_FACTOR * (2 - coordinateUnnormalized);
        float scale = selectWidth / widthBeforeTranform;

        vertexShaderUniformS.setVector3(
                1f - scale,
                scale,
                selectWidth);
    }

    /**
     * Computes the select mark weights interpolated towards the full-screen state and
     * uploads them to the uniform.
     * @param widthBeforeTranform object width before it has been transformed.
     * @param isInIconView true if some kind of icon view.
     * @param xUnnormalized coordinate used when not in icon view
     * @param yUnnormalized coordinate used when in icon view
     * @param absAlpha The alpha value for rendering.
     * @param percentageTowardsFullscreen interpolation factor [0..1] towards full screen.
     * @param vertexShaderUniformS Vertex shader uniform for uploading the scale to.
     */
    public static void updateMeshSelectTowardsFullscreen(float widthBeforeTranform,
            boolean isInIconView, float xUnnormalized, float yUnnormalized, float absAlpha,
                float percentageTowardsFullscreen, CustomUniform vertexShaderUniformS) {

        // The full-screen width equals the selection width at coordinate 1, since 2 - 1 = 1.
        float fullscreenWidth = absAlpha * GRID_VS_FULLSCREEN_SCALE_FACTOR;
        float selectWidth = (2 -
                (isInIconView
                ? yUnnormalized
                : xUnnormalized)) * fullscreenWidth;

        float startX;
        float startY;
        float startZ;
        float endX;
        float endY;
        float endZ;
        if (isInIconView) {
            // Scale from icon view position
            float startScale = selectWidth / widthBeforeTranform;
            float endScale = fullscreenWidth / widthBeforeTranform;
            startX = 1.0f - startScale;
            startY = startScale;
            startZ = selectWidth;
            endX = 1.0f - endScale;
            endY = endScale;
            endZ = fullscreenWidth;
        } else {
            float startScale = selectWidth * widthBeforeTranform;
            float endScale = widthBeforeTranform * fullscreenWidth;
            startX = 1.0f - startScale;
            startY = selectWidth;
            startZ = startScale;
            endX = 1.0f - endScale;
            endY = fullscreenWidth;
            endZ = endScale;
        }

        // Scaled to full-screen position interpolated with percentage [0..1]:
        float remaining = 1.0f - percentageTowardsFullscreen;
        // Linear blend. 0 gives the start values, as updateMeshSelect would; 1 gives the
        // full-screen values; 0.25 gives 0.75 × start + 0.25 × end. The percentage is not clamped.
        vertexShaderUniformS.setVector3(
                endX * percentageTowardsFullscreen + startX * remaining,
                endY * percentageTowardsFullscreen + startY * remaining,
                endZ * percentageTowardsFullscreen + startZ * remaining);
    }

    public void fadeAllBadges(float alpha) {
        // The three badge slots (vertices 8-19) are only stored here, then uploaded as one range
        // of 12 vertices.
        updateSubMeshAlpha(BADGE_0_VTX_0, alpha, false);
        updateSubMeshAlpha(BADGE_1_VTX_0, alpha, false);
        // BADGE_1_VTX_0 + 4 is vertex 16, the third slot.
        updateSubMeshAlpha(BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES, alpha, false);
        updateAlphaVertexBuffer(BADGE_0_VTX_0, MAX_NBR_OF_DYNAMIC_BADGES * BADGE_NBR_OF_VERTICES);
    }

    /**Used by setup */
    final private static short[][] BADGES_INDICES = new short[][] {
            { // First badge indices
                BADGE_0_VTX_0 + 0, BADGE_0_VTX_0 + 0, // First badge degenerate start
                BADGE_0_VTX_0 + 1,
                BADGE_0_VTX_0 + 2,
                BADGE_0_VTX_0 + 3,
                BADGE_0_VTX_0 + 3, // Degenerate end
            },
            { // Second badge indices
                BADGE_1_VTX_0 + 0, BADGE_1_VTX_0 + 0, // Second badge degenerate start
                BADGE_1_VTX_0 + 1,
                BADGE_1_VTX_0 + 2,
                BADGE_1_VTX_0 + 3,
                BADGE_1_VTX_0 + 3, // Degenerate end
            },
            { // Third badge indices
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 0,
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 0, // Third badge degenerate start
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 1,
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 2,
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 3,
                BADGE_1_VTX_0 + BADGE_NBR_OF_VERTICES + 3, // Degenerate end
            }
    };

    /**Used by setup */
    final private static short[] SELECT_INDICES = new short[] {
            // Select indices:
            SELECT_VTX_0 + 0, SELECT_VTX_0 + 0, // Select Duplicate start-point 0
            SELECT_VTX_0 + 1,
            SELECT_VTX_0 + 2,
            SELECT_VTX_0 + 3,
            SELECT_VTX_0 + 3, // Duplicate end-point
    };

    /**Used by setup */
    final private static short[] CENTER_INDICES = new short[] { // Center indices:
            CENTER_VTX_0 + 0, CENTER_VTX_0 + 0, // Duplicate, degenerate start
            CENTER_VTX_0 + 1,
            CENTER_VTX_0 + 2,
            CENTER_VTX_0 + 3,
            CENTER_VTX_0 + 3, // Vertex duplicate degenerate end point
    };

    /**
     * Update the mesh UV data:
     * @param vtxStartOffset is the vertex start offset in the UV vertex buffer.
     * @param uvRegion region of interest in the texture.
     * @param fbuf FloatBuffer to copy the data to
     */
    private void putUV(int vtxStartOffset, RegionMap.UVRegion uvRegion, FloatBuffer fbuf) {

        // Example: vertex 8 starts at float 16.
        fbuf.position(vtxStartOffset * UV_NBR_OF_PROPERTIES); // Each vertex uses two floats for UV
                                                              // coordinates.

        // UV coordinates for the four vertices:
        mMeshUVTmp[0] = uvRegion.mU; // left U
        mMeshUVTmp[1] = uvRegion.mV;
        mMeshUVTmp[2] = uvRegion.mU; // left U
        // The order matches the vertices: top-left (mU, mV), bottom-left (mU, mV + mH), then
        // top-right and bottom-right. V grows downward over the quad.
        mMeshUVTmp[3] = uvRegion.mV + uvRegion.mH;
        mMeshUVTmp[4] = uvRegion.mU + uvRegion.mW; // right U
        mMeshUVTmp[5] = uvRegion.mV;
        mMeshUVTmp[6] = uvRegion.mU + uvRegion.mW; // right U
        mMeshUVTmp[7] = uvRegion.mV + uvRegion.mH;
        // Writes 8 floats and advances the buffer position past them.
        fbuf.put(mMeshUVTmp);
    }

    private void initAllAlphaValues(float alpha) {
        for (int i = 0; i < mAlphaValues.length; i++) {
            mAlphaValues[i] = alpha;
        }
        updateAlphaVertexBuffer(0, mAlphaValues.length);
    }

    /**
     * Update alpha values for one badge.
     * @param vtxStartOffset is the vertex start offset in the alpha vertex buffer.
     * @param alpha Alpha value for the badge vertices.
     * @param submit if false, only store the values for later upload.
     */
    private void updateSubMeshAlpha(int vtxStartOffset, float alpha, boolean submit) {
        // Always four vertices, so vtxStartOffset + 3 must stay below 24.
        for (int i = 0; i < BADGE_NBR_OF_VERTICES; i++) {
            mAlphaValues[vtxStartOffset + i] = alpha;
        }
        // With submit false, the values stay in mAlphaValues until a later updateAlphaVertexBuffer
        // covers them.
        if (submit) {
            updateAlphaVertexBuffer(vtxStartOffset, BADGE_NBR_OF_VERTICES);
        }
    }

    private void updateAlphaVertexBuffer(int vtxStartOffset, int count) {
        FloatBuffer fb = mAlphaBuffer.getFloatBuffer();
        // Without a buffer, the values stay only in mAlphaValues; a later upload of the same range
        // sends them.
        if (fb != null) {
            fb.position(vtxStartOffset);
            // Copies a range of mAlphaValues into the same positions in the buffer.
            fb.put(mAlphaValues, vtxStartOffset, count);
            mAlphaBuffer.setDataDirty();
        }
    }
}

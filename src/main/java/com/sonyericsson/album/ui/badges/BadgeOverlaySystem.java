package com.sonyericsson.album.ui.badges;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.sonyericsson.album.R;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenicx.textureutils.RegionMap;
import com.sonyericsson.scenicx.textureutils.TextureMap;
import com.sonyericsson.scenicx.textureutils.TextureMapBaker;

/**
 * {@link BadgeOverlaySystem} bakes the {@link Badge} icons into a texture map and provides
 * the overlay {@link Material} for rendering them.
 */
public class BadgeOverlaySystem {

    /**
     * bakeTextureMap visits only ids 0 to Badge.values().length - 1 and adds bitmaps in that
     * order. getUVRegion passes the id straight to the texture map. Keep ids unique and gap-free
     * from 0 so each id lines up with its bitmap; an id at or beyond the count is never baked.
     */
    private static final int BADGE_ID_VIDEO = 0;
    private static final int BADGE_ID_BURST = 2;
    private static final int BADGE_ID_TIMESHIFT_BURST = 3;
    private static final int BADGE_ID_HIGH_FRAME_RATE_120F = 4;
    private static final int BADGE_ID_TIMESHIFT_VIDEO_SLOW_MOTION = 5;
    private static final int BADGE_ID_4K = 6;
    private static final int BADGE_ID_SOUND_PHOTO = 1;
    private static final int BADGE_ID_SLOW_MOTION = 7;
    private static final int BADGE_ID_PREDICTIVE_CAPTURE = 8;
    private static final int BADGE_ID_HDR_VIDEO = 9;
    private static final int BADGE_ID_HDR_VIDEO_4K = 10;
    private static final int BADGE_ID_SELECTED = 11;

    /**
     * Dynamic badges start index.
     */
    public static final int DYNAMIC_BADGES_START_ID = BADGE_ID_SOUND_PHOTO;
    /**
     * Dynamic badges end index ({@link #DYNAMIC_BADGES_START_ID} + number of dynamic badges - 1).
     */
    public static final int DYNAMIC_BADGES_END_ID = BADGE_ID_HDR_VIDEO_4K;
    /**
     * The same format is used for decoding and for the baker, so decoded bitmaps match the map.
     */
    private static final Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

    private final Resources mResources;
    private final ShaderProgram mOverlayShader;
    private final BitmapFactory.Options mBitmapOptions;
    private final ScenicEngine mScenicEngine;
    private final Material mOverlayMaterial;
    /** Also used to denote whether TextureMap must be rebaked. */
    private boolean mDirty;
    private TextureMap mTextureMap;
    /**
     * Keyed by badge id and filled once in the constructor.
     */
    private final SparseArray<IconData> mIconIdMapping = new SparseArray<BadgeOverlaySystem.IconData>(
            32);

    /**
     * All badges that are used by {@link BadgeOverlaySystem}, {@link #DYNAMIC_BADGES_START_ID}
     * and {@link #DYNAMIC_BADGES_END_ID} define the range of dynamic badges.
     */
    public enum Badge {
        VIDEO(BADGE_ID_VIDEO, R.drawable.album_detail_view_play_button_small),
        BURST(BADGE_ID_BURST, R.drawable.album_burst),
        TIMESHIFT_BURST(BADGE_ID_TIMESHIFT_BURST, R.drawable.album_timeshift),
        HIGH_FRAME_RATE_120F(BADGE_ID_HIGH_FRAME_RATE_120F, R.drawable.album_tsvideo_hfr),
        TIMESHIFT_VIDEO_SLOW_MOTION(BADGE_ID_TIMESHIFT_VIDEO_SLOW_MOTION,
                R.drawable.album_tsvideo_slow),
        VIDEO_RESOLUTION_4K(BADGE_ID_4K, R.drawable.album_4k),
        SOUND_PHOTO(BADGE_ID_SOUND_PHOTO, R.drawable.album_grid_badge_soundphoto),
        SLOW_MOTION(BADGE_ID_SLOW_MOTION, R.drawable.album_slowmotion),
        PREDICTIVE_CAPTURE(BADGE_ID_PREDICTIVE_CAPTURE, R.drawable.album_predictive),
        HDR_VIDEO(BADGE_ID_HDR_VIDEO, R.drawable.album_hdr),
        HDR_VIDEO_4K(BADGE_ID_HDR_VIDEO_4K, R.drawable.album_4khdr),
        SELECTED(BADGE_ID_SELECTED, R.drawable.icn_selected);
        private int mId;
        private int mIconResId;

        Badge(int id, int iconResId) {
            mId = id;
            mIconResId = iconResId;
        }

        public int getId() {
            return mId;
        }

        private int getIconResId() {
            return mIconResId;
        }
    }

    /**
     * Creates a new {@link BadgeOverlaySystem} that uses given {@link ScenicEngine}
     * to handle {@link Badge} overlays.
     * @param scenicEngine target {@link ScenicEngine}
     * @param resources system resources
     * @param overlayShader {@link ShaderProgram} for rendering the overlay
     */
    public BadgeOverlaySystem(final ScenicEngine scenicEngine, final Resources resources,
            final ShaderProgram overlayShader) {
        mScenicEngine = scenicEngine;
        mResources = resources;
        mOverlayShader = overlayShader;

        addBadges();

        mBitmapOptions = new BitmapFactory.Options();
        // Decodes at the drawable's own pixel size with no density scaling.
        mBitmapOptions.inScaled = false;
        mBitmapOptions.inPreferredConfig = PREFERRED_CONFIG;

        mOverlayMaterial = new Material();
        mOverlayMaterial.setTransparent(true);
        mOverlayMaterial.setShader(mOverlayShader);

        // Baking waits until the first getUVRegion or getOverlayMaterial call.
        mDirty = true;
    }

    private void addBadges() {
        // SparseArray.put replaces an existing key, so two badges with one id would leave only the
        // later icon.
        for (Badge badge : Badge.values()) {
            IconData data = new IconData();
            final int id = badge.getId();
            data.mResId = badge.getIconResId();
            mIconIdMapping.put(id, data);
        }
    }

    private void bakeTextureMap() {

        // The previous map's texture is detached from the material and released before a new map
        // is baked.
        if (mTextureMap != null) {
            mOverlayMaterial.removeTexture("s_Texture0");
            mTextureMap.getTexture().release();
            mTextureMap = null;
        }

        TextureMapBaker baker = new TextureMapBaker(PREFERRED_CONFIG);
        // The map may grow to the engine's maximum texture size in both dimensions.
        final int maxTextureSize = mScenicEngine.getCapabilities().getMaxTextureSize();
        baker.setMaxWidthHeight(maxTextureSize, maxTextureSize);

        // all badges are baked in id order
        final int totalBadgeCount = Badge.values().length;
        for (int badgeType = 0; badgeType < totalBadgeCount; badgeType++) {
            IconData data = mIconIdMapping.get(badgeType);
            if (data != null) {
                Bitmap bitmap = BitmapFactory.decodeResource(mResources, data.mResId,
                        mBitmapOptions);
                baker.addBitmap(bitmap);
            }
        }

        mTextureMap = baker.bake();

        // On failure mDirty stays true and mTextureMap is null, so the next getter call tries
        // again.
        if (mTextureMap == null) {
            throw new RuntimeException("Bake failed.");
        }

        // This sampler name must match the one removed at the start of this method.
        mOverlayMaterial.addTexture("s_Texture0", mTextureMap.getTexture());
        mOverlayMaterial.setTransparent(true);

        mDirty = false;
    }

    /**
     * Get region for specified id.
     * @param id The id of the tile, see {@link Badge#getId()}
     * @return the region for specified id
     */
    public RegionMap.UVRegion getUVRegion(int id) {
        // Rebakes lazily after construction or reinit().
        if (mDirty) {
            bakeTextureMap();
        }
        return mTextureMap.getUvRegion(id);
    }

    /**
     * Returns {@link Material} representing the overlay.
     * @return {@link Material} of the overlay
     */
    public Material getOverlayMaterial() {
        if (mDirty) {
            bakeTextureMap();
        }
        return mOverlayMaterial;
    }

    /**
     * Call to re-init after textures have been lost (and possibly re-load is needed).
     * <p>
     * Implying that {@link #getOverlayMaterial()} is called after this to get new {@link Material}
     * .
     * <p>
     * Note: {@link #getUVRegion(int)} calls will also do lazy recreation.
     */
    public void reinit() {
        // Only flags the map. The rebake happens inside the next getter call, on the caller's
        // thread.
        mDirty = true;
    }

    private static class IconData {
        int mResId;
    }
}

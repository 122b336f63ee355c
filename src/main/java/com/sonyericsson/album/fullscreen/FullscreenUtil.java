package com.sonyericsson.album.fullscreen;

import android.graphics.Point;

import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Rectangle;

/**
 * Utility class for Fullscreen.
 */
public final class FullscreenUtil {

    public static final float CAMERA_FOV = 35;
    public static final float CAMERA_DISTANCE = 2f;

    public static final float CAMERA_NEAR_DISTANCE = 1.0f;
    public static final float CAMERA_FAR_DISTANCE = 100.0f;
    public static final float NEAR_PLANE_DISTANCE = 1.0f;
    /**
     * A one pixel wide border around the image in full screen.
     */
    public static final int BORDER_SIZE = 1;

    /**
     * The IQI pool size follows the primary display's class, while the tile bitmap pool below
     * follows the max display size. Both give 0 for the 4K class.
     */
    private static final int IQI_TEXTURE_POOL_SIZE_4K = 0;
    private static final int IQI_TEXTURE_POOL_SIZE_FHD = 36;
    private static final int IQI_TEXTURE_POOL_SIZE_HD = 45;

    private static final int TILE_BITMAP_POOL_SIZE_4K = 0;
    private static final int TILE_BITMAP_POOL_SIZE_FHD = 36;
    private static final int TILE_BITMAP_POOL_SIZE_HD = 45;

    private static final int TILE_SIZE_HD = 512;
    private static final int TILE_SIZE_DEFAULT = 1024;

    private static final int DEFAULT_TILE_POOL_SIZE = 90;

    /**
     * An image goes over this limit only when a side is strictly greater: 7500 x 7500 stays within
     * it, and 7501 x 10 does not.
     */
    private static final int LOWMEM_TILING_MAXDIM = 7500;

    private FullscreenUtil() {
    }

    /**
     * All display classes get the same size.
     *
     * @param displayInfo DisplayInfo instance
     * @return TilePool size for specified display info.
     */
    public static int getTilePoolSize(DisplayInfo displayInfo) {
        return DEFAULT_TILE_POOL_SIZE;
    }

    public static int getTileBitmapPoolSize(DisplayInfo displayInfo) {
        // The class comes from the max display size, not the primary display, so a large secondary
        // display can move this to a smaller pool.
        switch (getMaxDimensionClass(displayInfo)) {
            case DimensionClass.DIM_4K:
                return TILE_BITMAP_POOL_SIZE_4K;
            case DimensionClass.DIM_FHD:
                return TILE_BITMAP_POOL_SIZE_FHD;
            case DimensionClass.DIM_HD:
            default:
                return TILE_BITMAP_POOL_SIZE_HD;
        }
    }

    public static int getIQITexturePoolSize(DisplayInfo displayInfo) {
        switch (getPrimaryDisplayDimensionClass(displayInfo)) {
            case DimensionClass.DIM_4K:
                return IQI_TEXTURE_POOL_SIZE_4K;
            case DimensionClass.DIM_FHD:
                return IQI_TEXTURE_POOL_SIZE_FHD;
            case DimensionClass.DIM_HD:
            default:
                return IQI_TEXTURE_POOL_SIZE_HD;
        }
    }

    /**
     * Only the HD class gets 512-pixel tiles. FHD and 4K both get 1024.
     */
    public static int getTileSize(DisplayInfo displayInfo) {
        if (getMaxDimensionClass(displayInfo) == DimensionClass.DIM_HD) {
            return TILE_SIZE_HD;
        }
        return TILE_SIZE_DEFAULT;
    }

    /**
     * The class is decided by the shorter side, so 1080x1920 and 1920x1080 both give 1080, which
     * is FHD.
     */
    public static int getMaxDimensionClass(DisplayInfo displayInfo) {
        Point maxSize = displayInfo.getMaxDisplaySize();
        return getDimensionClass(Math.min(maxSize.x, maxSize.y));
    }

    public static int getPrimaryDisplayDimensionClass(DisplayInfo displayInfo) {
        Point primarySize = displayInfo.getPrimaryDisplaySize();
        return getDimensionClass(Math.min(primarySize.x, primarySize.y));
    }

    public static int getSecondaryDisplayDimensionClass(DisplayInfo displayInfo) {
        Point secondarySize = displayInfo.getSecondaryDisplaySize();
        return getDimensionClass(Math.min(secondarySize.x, secondarySize.y));
    }

    public static void calculateScreenDisplayRect(Camera camera, DisplayInfo displayInfo,
            float borderSize, Rectangle outRect) {
        // The viewport is saved here so it can be put back after the temporary switch below.
        int viewPortX = camera.getViewPortLeft();
        int viewPortY = camera.getViewPortBottom();
        int viewPortWidth = camera.getViewPortWidth();
        int viewPortHeight = camera.getViewPortHeight();

        // Only a landscape viewport with a secondary display present measures against the
        // secondary display's size. Otherwise the current viewport is used as is.
        if (viewPortWidth > viewPortHeight) {
            if (displayInfo.getSecondaryDisplay() != null) {
                camera.setViewPort(0, 0, displayInfo.getSecondaryDisplaySize().x, displayInfo
                        .getSecondaryDisplaySize().y);
            }
        }
        camera.calcRectangleAtNearDepth(outRect, borderSize);
        // This must stay after calcRectangleAtNearDepth, or the camera keeps the secondary display
        // viewport for later rendering.
        camera.setViewPort(viewPortX, viewPortY, viewPortWidth, viewPortHeight);
    }

    /**
     * Limits are exclusive. 720 gives HD, 721 to 2000 give FHD, and 2001 and up give 4K, so 1440
     * is FHD and 2160 is 4K. Zero or negative input gives HD.
     */
    public static int getDimensionClass(int resolution) {
        if (resolution > 2000) {
            return DimensionClass.DIM_4K;
        } else if (resolution > 720) {
            return DimensionClass.DIM_FHD;
        } else {
            return DimensionClass.DIM_HD;
        }
    }

    /**
     * True if fullscreen is running on hardware where we must
     * conserve memory.
     *
     * @param displayInfo DisplayInfo instance
     * @return True if we should conserve memory.
     */
    public static boolean requiresLowMemoryUsage(DisplayInfo displayInfo) {
        // Only the 4K class of the max display size counts as low memory.
        return getMaxDimensionClass(displayInfo) == DimensionClass.DIM_4K;
    }

    /**
     * Returns true if the image exceeds the low memory tiling limit in either dimension.
     *
     * @param width       image width.
     * @param height      image height.
     * @return true if low memory tiling is required.
     */
    public static boolean requiresLowMemoryTiling(int width, int height) {
        return width > LOWMEM_TILING_MAXDIM || height > LOWMEM_TILING_MAXDIM;
    }

    /**
     * Creates a camera instance for fullscreen.
     *
     * @param width  Camera width.
     * @param height Camera height.
     *
     * @return Camera instance for fullscreen.
     */
    public static Camera createFullscreenCamera(int width, int height) {
        return initFullscreenCamera(new Camera(width, height), width, height);
    }

    /**
     * Initializes a camera instance for fullscreen.
     *
     * @param cam a camera instance to initialize
     * @param width  Camera width.
     * @param height Camera height.
     *
     * @return Camera instance for fullscreen.
     */
    public static Camera initFullscreenCamera(Camera cam, int width, int height) {
        // The viewport and surface get the same size before the projection and look-at are
        // applied.
        cam.setViewPort(width, height);
        cam.setSurfaceSize(width, height);
        return initFullscreenCamera(cam);
    }

    /**
     * Initializes a camera instance for fullscreen.
     *
     * @param cam  a camera instance to initialize
     *
     * @return Camera instance for fullscreen.
     */
    public static Camera initFullscreenCamera(Camera cam) {
        cam.setPerspectiveProjection(CAMERA_NEAR_DISTANCE, CAMERA_FAR_DISTANCE, CAMERA_FOV);
        // The eye sits 2 units out on +z, looks at the origin with +y up, and sits between the
        // near (1) and far (100) planes.
        cam.setLookAt(0, 0, CAMERA_DISTANCE,
                0, 0, 0,
                0, 1, 0);
        return cam;
    }

    /**
     * Calculates whether the secondary display is visually dominant or not.
     *
     * @param displayInfo
     *            the display info
     * @return true secondary display is dominant, false otherwise
     */
    public static boolean isSecondaryDisplayDominant(DisplayInfo displayInfo) {

        if (displayInfo.hasSecondaryDisplay()) {
            Point primaryDisplaySize = displayInfo.getPrimaryDisplaySize();
            Point secondaryDisplaySize = displayInfo.getSecondaryDisplaySize();

            boolean primaryIsHorizontal = primaryDisplaySize.x > primaryDisplaySize.y;
            boolean secondaryIsHorizontal = secondaryDisplaySize.x > secondaryDisplaySize.y;

            // The secondary display counts as dominant when both displays share an orientation. A
            // square display counts as not horizontal.
            return primaryIsHorizontal == secondaryIsHorizontal;
        }

        return false;
    }

    /**
     * Values rise with resolution: HD 1 < FHD 2 < 4K 3.
     */
    public interface DimensionClass {
        int DIM_HD = 1;
        int DIM_FHD = 2;
        int DIM_4K = 3;
    }

}

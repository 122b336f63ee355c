// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// a view showing no map tiles (no maps service here) that keeps a center and zoom level,
// projects points with the Web Mercator projection and draws and feeds its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view with overlays. Without a maps service it draws no tiles.
 */
public class MapView extends FrameLayout {

    private static final int MIN_ZOOM = 1;

    private static final int MAX_ZOOM = 21;

    private static final int TILE_SIZE = 256;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    private final MapController mController = new MapController(this);

    private final String mApiKey;

    private GeoPoint mCenter = new GeoPoint(0, 0);

    private int mZoom = MIN_ZOOM;

    private boolean mSatellite;

    private boolean mBuiltInZoomControls;

    /**
     * Creates a map view.
     *
     * @param context the context
     * @param apiKey the maps API key
     */
    public MapView(Context context, String apiKey) {
        super(context);
        mApiKey = apiKey;
        setWillNotDraw(false);
    }

    /**
     * @return the overlays drawn on the map, in drawing order
     */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /**
     * @return the controller moving this map
     */
    public MapController getController() {
        return mController;
    }

    /**
     * @return the projection of the current center and zoom level
     */
    public Projection getProjection() {
        final GeoPoint center = mCenter;
        final double scale = TILE_SIZE * Math.pow(2, mZoom);
        final double cx = worldX(center.getLongitudeE6(), scale);
        final double cy = worldY(center.getLatitudeE6(), scale);
        final int halfW = getWidth() / 2;
        final int halfH = getHeight() / 2;
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                p.x = (int)Math.round(worldX(in.getLongitudeE6(), scale) - cx) + halfW;
                p.y = (int)Math.round(worldY(in.getLatitudeE6(), scale) - cy) + halfH;
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                double wx = cx + x - halfW;
                double wy = cy + y - halfH;
                double lon = wx / scale * 360.0 - 180.0;
                double n = Math.PI - 2.0 * Math.PI * wy / scale;
                double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
                return new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
            }
        };
    }

    private static double worldX(int lonE6, double scale) {
        return (lonE6 / 1E6 + 180.0) / 360.0 * scale;
    }

    private static double worldY(int latE6, double scale) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    /**
     * @return the current zoom level
     */
    public int getZoomLevel() {
        return mZoom;
    }

    /**
     * @return the point at the center of the map
     */
    public GeoPoint getMapCenter() {
        return mCenter;
    }

    /**
     * @return true if the satellite layer is shown
     */
    public boolean isSatellite() {
        return mSatellite;
    }

    /**
     * Switches the satellite layer.
     *
     * @param on true to show it
     */
    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    /**
     * Shows or hides the built-in zoom buttons.
     *
     * @param on true to show them
     */
    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    /* package */ int setZoomInternal(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    /* package */ void setCenterInternal(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

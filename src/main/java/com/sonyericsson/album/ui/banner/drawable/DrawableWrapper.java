/*
 * Groups several UiDrawables into one COMBO scene node: each constructor argument becomes both a
 * layer and a scene child, and most calls are forwarded to every layer in list order. Loading fans
 * out with the wrapper itself as each layer's listener, and the caller's listener is told once the
 * number of onLoaded callbacks reaches the layer count. FlowControl calls are passed on to each
 * layer that reports a flow control of its own.
 */
package com.sonyericsson.album.ui.banner.drawable;

import android.graphics.RectF;

import com.sonyericsson.album.ui.banner.FlowControl;

import java.util.ArrayList;
import java.util.List;

public class DrawableWrapper extends UiDrawable implements UiDrawable.LoadListener, FlowControl {

    private LoadListener mLoadListener;
    private int mLoadCount;
    protected List<UiDrawable> mLayers = new ArrayList<UiDrawable>();

    public DrawableWrapper(UiDrawable ... drawable) {
        for (int i = 0; i < drawable.length; i++) {
            mLayers.add(drawable[i]);
            addChild(drawable[i]);
        }
    }

    @Override
    public Type getType() {
        return Type.COMBO;
    }

    @Override
    public void startEffects() {
        for (UiDrawable layer : mLayers) {
            layer.startEffects();
        }
    }

    /**
     * Starts from an empty RectF and unions in each layer's rect, so with no layers the result
     * stays empty.
     */
    @Override
    public RectF getRect() {
        RectF rec = new RectF();
        for (UiDrawable layer : mLayers) {
            rec.union(layer.getRect());
        }
        return rec;
    }

    @Override
    public void resize(float xPos, float yPos, float zPos, float xCursor, float yCursor,
            float zCursor, float gridHeightGL) {
        for (UiDrawable layer : mLayers) {
            layer.resize(xPos, yPos, zPos, xCursor, yCursor, zCursor, gridHeightGL);
        }
    }

    @Override
    public void load(LoadListener listener) {
        // The caller's listener is only stored here, because each layer reports to this wrapper so
        // its loads can be counted first.
        mLoadListener = listener;
        for (UiDrawable layer : mLayers) {
            layer.load(this);
        }
    }

    @Override
    public void onLoaded(UiDrawable drawable) {
        // The count is reset only in cancelRequests. With two layers the outer listener fires on
        // the second callback and again on any later one. With zero layers, load never triggers
        // it.
        mLoadCount++;
        if (mLoadListener != null && mLoadCount >= mLayers.size()) {
            mLoadListener.onLoaded(this);
        }
    }

    @Override
    public void move(float gridItemSizeGL, float itemHeight, float itemCenterOffsetGL) {
        for (UiDrawable layer : mLayers) {
            layer.move(gridItemSizeGL, itemHeight, itemCenterOffsetGL);
        }
    }

    @Override
    public void cancelRequests() {
        // Resetting the count lets a later load count its layers from zero.
        mLoadCount = 0;
        for (UiDrawable layer : mLayers) {
            layer.cancelRequests();
        }
    }

    @Override
    public void releaseDrawable() {
        for (UiDrawable layer : mLayers) {
            layer.releaseDrawable();
        }
    }

    @Override
    public void setTransparency(float transparency) {
        for (UiDrawable layer : mLayers) {
            layer.setTransparency(transparency);
        }
    }

    /**
     * Returns this wrapper when at least one layer has a flow control, so start and stop reach
     * those layers through it. Returns null otherwise.
     */
    @Override
    public FlowControl getFlowControl() {
        for (UiDrawable layer : mLayers) {
            if(layer.getFlowControl() != null) {
                return this;
            }
        }
        return null;
    }

    @Override
    public void start() {
        for (UiDrawable layer : mLayers) {
            FlowControl flowControl = layer.getFlowControl();
            if(flowControl != null) {
                flowControl.start();
            }
        }
    }

    @Override
    public void start(FlowControl.Direction direction, boolean start) {
        for (UiDrawable layer : mLayers) {
            FlowControl flowControl = layer.getFlowControl();
            if(flowControl != null) {
                flowControl.start(direction, start);
            }
        }
    }

    @Override
    public void stop() {
        for (UiDrawable layer : mLayers) {
            FlowControl flowControl = layer.getFlowControl();
            if(flowControl != null) {
                flowControl.stop();
            }
        }
    }


    public UiDrawable getDrawable(Type type) {
        for (UiDrawable layer : mLayers) {
            if(layer.getType().equals(type)) {
                return layer;
            }
        }
        return null;
    }

    public int getLayerCount() {
        return mLayers.size();
    }

    public UiDrawable getDrawable(int index) {
        return mLayers.get(index);
    }

    public int removeLayers(Type type) {
        int result = 0;
        // Walks backwards so removing index i does not shift the indices still to visit. Each
        // match leaves both the layer list and the scene children.
        for (int i = mLayers.size() -1 ; i > -1; i--) {
            UiDrawable uiDrawable = getDrawable(i);
            if (uiDrawable.getType().equals(type)) {
                mLayers.remove(i);
                removeChild(uiDrawable);
                result++;
            }
        }
        return result;
    }
}

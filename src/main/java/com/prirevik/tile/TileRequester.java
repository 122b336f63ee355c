/*
 * Callbacks that take an untyped tile container, plus a query whether tiles should be requested.
 */
package com.prirevik.tile;

public interface TileRequester {

    public abstract void onConsumeTiles(Object tileContainer);
    
    public abstract boolean wantsToRequestTiles();
    
    public abstract void onRequestTiles(Object tileContainer); 

}

package com.prirevik.utils;

/**
 * Generic runnable that is recylable.
 */
public interface RecyclableRunnable extends Recyclable, Runnable {

}

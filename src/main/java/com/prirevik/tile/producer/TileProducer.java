/*
 * Runs tile requests. requestTile wraps its arguments in a TileJob and queues it with the shared
 * TileSystem, which later calls execute with this object as executor. execute takes a pooled
 * bitmap, tries a stored tile through the native layer for level 0, otherwise decodes with the
 * first registered producer that accepts the MIME type, and reports success or failure to the
 * receiver. When a stored tile was missing, a save job for TileSaver is queued. A low-storage flag
 * with hysteresis gates reading and saving stored tiles.
 */
package com.prirevik.tile.producer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.prirevik.tile.ITileJobExecutor;
import com.prirevik.tile.ITileReceiver;
import com.prirevik.tile.JNI;
import com.prirevik.tile.TileSystem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class TileProducer implements ITileJobExecutor {

	/**
	 * Queue kinds passed to putTileJob: a tile request versus a tile-save job.
	 */
	public static final int REQUEST_IMAGE = 0;
	public static final int SAVE_IMAGE = 1;

	public static final int MIN_PRIORITY = 0;
	public static final int MAX_ORIGINAL_DECODE_PRIORITY = 127;
	public static final int MAX_PRIORITY = 255;
	
	static Object lock = new Object();
	
	private boolean mStorageIsLow       = false;
	/**
	 * Countdown of checkFreeStorage calls while storage is low; a real measurement runs only when
	 * it reaches zero.
	 */
	private int 	mCheckStorageCounter = INTERVAL_BETWEEN_HIGH_STORAGE_CHECKS;
	
    /**
     * Saving stops at or below 2000000 free bytes and resumes only at 5000000 or more, so it does
     * not flip on and off around one threshold.
     */
    private static final int STORAGE_LOW_LIMIT = 2000000;
    private static final int STORAGE_HIGH_LIMIT = 5000000;
    private static final int INTERVAL_BETWEEN_HIGH_STORAGE_CHECKS = 100;

	private BitmapPool mBitmapPool = null; 
	
	private final ArrayList<ITileProducer> mTileProducers = new ArrayList<ITileProducer>();

    private final TileSaver mTileSaver;

    private final TileSystem mTileSystem = TileSystem.getInstance();
	
	public TileProducer() {
		int tileSize = mTileSystem.getTileSize();
		Bitmap.Config bitmapConfig = mTileSystem.getBitmapConfig();
		int bitmapPoolSize = mTileSystem.getBitmapPoolSize();

		mTileSaver = new TileSaver();
		mBitmapPool = new BitmapPool(bitmapConfig, tileSize, bitmapPoolSize);

		// Order matters: getTileProducer returns the first match, so this producer serves its MIME
		// types and WebpTileProducer takes every other type not starting with video, leaving
		// producers added later only video types.
		mTileProducers.add(new CapsTileProducer());
		mTileProducers.add(new WebpTileProducer());
		
	}
	
	/**
	 * start turns the pool back on after deinit; stop only stops the producers and leaves the pool
	 * running.
	 */
	public void start() {
		mBitmapPool.start();
	}

	public void stop() {
		for(ITileProducer tp : mTileProducers)
			tp.stop();
	}
	
	public void deinit() {
        mBitmapPool.stop();
	}
	
	public synchronized void addTileProducer(ITileProducer tileProducer) {
        if (tileProducer != null) {
            mTileProducers.add(tileProducer);
        }
    }
	
	public void requestTile(Uri imageUri, InputStream inputStream, String mimeType, int maxDownscalingPower, int tileX, int tileY, int tileLevel, int imageKey, int requestPrio, ITileReceiver tileReceiver, Object context) {
        TileJob job = TileJob.obtain(imageUri, inputStream, mimeType, maxDownscalingPower, tileX, tileY, tileLevel, imageKey, requestPrio, this, tileReceiver, context);
        mTileSystem.putTileJob(job, REQUEST_IMAGE);
	}

	public void releaseBitmap(Bitmap bitmap) {
		mBitmapPool.free(bitmap);
	}

	/**
	 * Returns whether saving is allowed. Example: after free space drops to 1500000 bytes the flag
	 * is set and the counter is 100; the next 99 calls return false without measuring, and the
	 * 100th measures and clears the flag only if 5000000 bytes or more are free.
	 */
	public boolean checkFreeStorage() {
		boolean result = true;
		
		if (mStorageIsLow) {
			//If low storage, this is done periodically.
			if (--mCheckStorageCounter <= 0){
				mCheckStorageCounter = INTERVAL_BETWEEN_HIGH_STORAGE_CHECKS;
				if (calcFreeStorage() >= STORAGE_HIGH_LIMIT){
					//We have more than the high limit of free storage,
					//set low storage flag to false to allow saving of tiles.
					mStorageIsLow = false;
					result = true;
				}
				else{
					//Remaining storage after save will be below the limit.
					//Disallow saving.
					result = false;					
				}
			}
			else{
				result = false;
			}
		}
		else{
			//Not on low storage, check how much is left.
			if (calcFreeStorage() <= STORAGE_LOW_LIMIT) {
				//We are below the low limit of free storage,
				//so set flag to true to stop tile saving.
				mStorageIsLow = true;
				mCheckStorageCounter = INTERVAL_BETWEEN_HIGH_STORAGE_CHECKS;
				result = false;
			}
			else{
				//Remaining storage after save will be above the limit.
				//Go ahead and allow saving.
				result = true;
			}
		}
		
		return result;
	}
	
    /**
     * calculates how many bytes are free on the current
     * external storage
     */
    public static long calcFreeStorage(){
    	// Free bytes are available blocks times block size on external storage; any exception
    	// reports the high limit, which counts as enough space.
    	long remaining;
    	try{
	        String sdcard = Environment.
			       getExternalStorageDirectory().toString();
			StatFs stat = new StatFs(sdcard);
			float sdAvailSize = (float)stat.getAvailableBlocks()
			                   *(float)stat.getBlockSize();
			remaining=(long)(sdAvailSize);
    	}
    	catch(Exception e){
    		remaining=STORAGE_HIGH_LIMIT;
    	}
    	
    	return remaining;
    }
	
	@Override
    public void execute(TileJob tileJob) {
        // With no bitmap available the job is dropped without telling the receiver.
        Bitmap bitmap = mBitmapPool.obtain();
        if(bitmap == null) {
            TileJob.free(tileJob);
            return;
        }

        Uri imageUri = tileJob.getImageUri();
        InputStream inputStream = tileJob.getInputStream();
        String mimeType = tileJob.getMimeType();
        int imageKey = tileJob.getImageKey();
        final String imagePath = imageUri.toString();
        final int tileLevel = tileJob.getTileLevel();
        final int maxDownScalingPower = tileJob.getMaxDownscalingPower();
        final int tileX = tileJob.getTileX();
        final int tileY = tileJob.getTileY();
        int priority = tileJob.getPriority();
        final Object context = tileJob.getContext();
        final ITileReceiver tileReceiver = tileJob.getTileReceiver();
        final long tileKey = TileKey.calculate(imageKey, tileX, tileY, tileLevel);
        boolean tileOk = false;

        ITileProducer theTileProducer = null;
        boolean saveTile = false;

        theTileProducer = getTileProducer(mimeType);

        if(theTileProducer != null && tileReceiver != null) {
        	// Only a low flag is rechecked here, so the countdown advances once per executed job;
        	// a normal flag is not measured on this path.
        	if(mStorageIsLow){
        		checkFreeStorage();
        	}
        	
            // Stored tiles are read only below level 1 and only while storage is not low; a miss
            // marks the tile for saving.
            if (mStorageIsLow == false && tileLevel < 1) {
                if(LogUtil.LOG_DEBUG) {
                    synchronized (lock) {
                        LogUtil.d("Reading tile");
                        LogUtil.d("  Image Path: " + imagePath);
                        LogUtil.d("  Tile level: " + tileLevel);
                        LogUtil.d("  Tile (x, y) = (" + tileX + ", " + tileY + ")");
                    }
                }

                tileOk = JNI.readTile(tileKey, bitmap);
                saveTile = !tileOk;
            }

            if(!tileOk) {
                // The power depends on the level: with max power 3, level 0 decodes at power 3
                // (one eighth size) and level 2 at power 1.
                final int downscalingPower = maxDownScalingPower - tileLevel;

                if(LogUtil.LOG_DEBUG) {
                    synchronized (lock) {
                        LogUtil.d("Decoding tile from: " + imagePath);
                        LogUtil.d("  Tile level: " + tileLevel);
                        LogUtil.d("  Tile (x, y) = (" + tileX + ", " + tileY + ")");
                    }
                }

                tileOk = theTileProducer.decodeTile(this, imageKey, imagePath, inputStream, tileX, tileY, downscalingPower, bitmap);
            }

            // Return tile
            if (tileOk) {
                // On success the bitmap goes to the receiver, and releaseBitmap is its way back
                // into the pool; on failure it returns to the pool here.
                tileReceiver.onTileProduced(tileKey, tileLevel, bitmap, tileJob.getContext());
            } else {
                mBitmapPool.free(bitmap);
                tileReceiver.onTileFailed(tileKey,  tileJob.getContext());
            }

            // Save tile
            if (saveTile) {
                // A save is queued only for images read by path rather than from a stream and not
                // of type image/webp; the save job carries no stream and runs on mTileSaver.
                if (inputStream == null) {
                    if ("image/webp".equals(mimeType) == false) {
                        TileJob saveTileJob;
                        saveTileJob = TileJob.obtain(imageUri, null, mimeType, maxDownScalingPower, tileX, tileY, tileLevel, imageKey, priority, mTileSaver, tileReceiver, context);
                        mTileSystem.putTileJob(saveTileJob, SAVE_IMAGE);
                    }
                }
            }
            
            // Freed only after every field has been read, including the context passed to the
            // receiver.
            TileJob.free(tileJob);
        } else {
            mBitmapPool.free(bitmap);
            TileJob.free(tileJob);
        }

    }

    /**
     * Linear scan in registration order returning the first producer whose canDecode accepts the
     * type, or null.
     */
    private ITileProducer getTileProducer(String mimeType) {
        if (!mTileProducers.isEmpty()) {
            Iterator<ITileProducer> iterator = mTileProducers.iterator();
            while (iterator.hasNext()) {
                ITileProducer tileProducer = iterator.next();
                if (tileProducer.canDecode(mimeType)) {
                    return tileProducer;
                }
            }
        }

        return null;
    }

    public int getTileSize() {
        return mTileSystem.getTileSize();
    }

    /**
     * Unlike execute, a null MIME type is refused here, although WebpTileProducer would accept it.
     */
    public boolean canDecode(String mimeType) {
        if (mimeType != null) {
            ITileProducer tileProducer = getTileProducer(mimeType);
            if (tileProducer != null) {
                return true;
            }
        }

        return false;
    }
}

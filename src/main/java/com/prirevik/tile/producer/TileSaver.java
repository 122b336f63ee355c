/*
 * Runs save jobs queued by TileProducer: asks the native layer to store the image's tiles for
 * every level from 0 up to the job's level, logs each failed level but still tries the rest, then
 * returns the job to the pool.
 */
package com.prirevik.tile.producer;

import android.net.Uri;

import com.prirevik.tile.ITileJobExecutor;
import com.prirevik.tile.JNI;

public class TileSaver implements ITileJobExecutor {

    @Override
    public void execute(TileJob tileJob) {

        Uri imageUri = tileJob.getImageUri();
        int imageKey = tileJob.getImageKey();
        String imagePath = imageUri.toString();
        int tileLevel = tileJob.getTileLevel();

        if(LogUtil.LOG_DEBUG) {
            LogUtil.d("Saving tile");
            LogUtil.d("  Image Uri: " + imageUri.toString());
        }

        boolean tileOk = false;
        int maxDownScalingPower = tileJob.getMaxDownscalingPower();
        for(int i=0; i<=tileLevel; i++) {
            tileOk = JNI.saveTilesForLevel(imageKey, imagePath, maxDownScalingPower, i);
            if(!tileOk) {
                LogUtil.e("Saving tiles failed");
            }
        }

        TileJob.free(tileJob);
    }

}

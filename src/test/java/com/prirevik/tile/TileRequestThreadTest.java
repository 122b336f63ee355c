/*
 * Checks that a tile job put on the storage access thread while an earlier job is still running is
 * kept and runs once that job returns. The first executor counts down started and then blocks on
 * release, so the second job is queued exactly while the thread is busy; every wait is capped at
 * five seconds.
 */
package com.prirevik.tile;

import static org.junit.Assert.assertTrue;

import com.prirevik.tile.producer.TileJob;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tile jobs put to the scheduler, as the tile producer puts them, run on the decode thread.
 */
public class TileRequestThreadTest {

    @Test
    public void jobPutWhileAnotherExecutesRunsAfterIt() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        TileRequestScheduler scheduler = new TileRequestScheduler();
        scheduler.start();
        // The two jobs differ only in one numeric argument (1, then 2) and in their executor;
        // every other argument is null or zero.
        scheduler.putTileJob(TileJob.obtain(null, null, null, 0, 0, 0, 1, 1, 0, new ITileJobExecutor() {
            @Override public void execute(TileJob job) {
                started.countDown();
                // An interrupt only ends the wait early; the first job then returns and the second
                // may run.
                try { release.await(); } catch (InterruptedException e) { }
            }
        }, null, null), TileRequestScheduler.STORAGE_ACCESS_THREAD);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        scheduler.putTileJob(TileJob.obtain(null, null, null, 0, 0, 0, 1, 2, 0, new ITileJobExecutor() {
            @Override public void execute(TileJob job) { second.countDown(); }
        }, null, null), TileRequestScheduler.STORAGE_ACCESS_THREAD);
        release.countDown();
        // The result is read before stop and asserted after it, so the scheduler is stopped even
        // when the second job never ran.
        boolean ran = second.await(5, TimeUnit.SECONDS);
        scheduler.stop();
        assertTrue(ran);
    }
}

package com.sonyericsson.scenic.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.render.ScenicEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A capture of the engine's screen: read on the GL thread, handed over on the user thread. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCapturerTest {

    @Test
    public void userThreadThatRunsAtOnceGetsOneCapture() {
        RenderBackend backend = (RenderBackend) Proxy.newProxyInstance(
                RenderBackend.class.getClassLoader(), new Class<?>[] {RenderBackend.class},
                (proxy, method, args) -> null);
        final List<Runnable> gl = new ArrayList<Runnable>();
        // The user thread picks the capturer up as soon as it is queued (one at a time).
        RunnableQueue user = new RunnableQueue() {
            private boolean mBusy;

            @Override
            public boolean enqueue(Runnable r) {
                if (!mBusy) {
                    mBusy = true;
                    r.run();
                    mBusy = false;
                }
                return true;
            }
        };
        ScenicEngine engine = new ScenicEngine(backend, user, gl::add);
        engine.onSurfaceChanged(8, 4);
        final List<Bitmap> received = new ArrayList<Bitmap>();
        new ScreenCapturer(engine, received::add).capture();

        gl.remove(0).run();
        assertEquals(1, received.size());
        assertEquals(8, received.get(0).getWidth());
        assertEquals(0, gl.size());
    }
}

package com.sonyericsson.scenic.system;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.sonyericsson.scenic.render.RenderBackend;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.render.WaitCompletion;
import com.sonyericsson.scenic.render.graph.FrameDirtyListener;
import com.sonyericsson.scenic.util.Logger;
import com.sonyericsson.scenic.util.NativeClass;
import com.sonyericsson.scenic.util.ObjectPool;
import com.sonyericsson.scenic.util.RunnableQueue;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ScenicGLSurfaceView
        extends GLSurfaceView
        implements ScenicSurfaceRenderer, WaitCompletion, FrameDirtyListener {

    /**
     * Listener for reacting to suspension or resuming of rendering when beeing suspended for some
     * time with out any changes in the scene.
     */
    public interface FrameUpdateSuspendListener {

        /**
         * Called when rendering update has become suspended due to no changes in the scene.
         */
        void onSuspended();

        /**
         * Called when rendering update has resumed, which happens when there's any changes in the
         * scene.
         */
        void onResumed();
    }

    /**
     * Runs user-side work on the main thread through a Handler.
     */
    private class MainLooperQueue implements RunnableQueue {
        private Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public boolean enqueue(Runnable run) {
            return mHandler.post(run);
        }

        public boolean enqueueDelayed(Runnable run, long delayMillis) {
            return mHandler.postDelayed(run, delayMillis);
        }

        public void cancelRunnable(Runnable run) {
            mHandler.removeCallbacks(run);
        }
    }

    /**
     * Destroys the backend on the GL thread, then wakes the thread waiting in destroy.
     */
    private class GLThreadOnStop implements Runnable {

        public RenderBackend backend;

        Object lock;

        boolean isdone = false;

        GLThreadOnStop(RenderBackend backend, Object object) {
            this.backend = backend;
            lock = object;
        }

        @Override
        public void run() {
            backend.destroy();
            synchronized (lock) {
                isdone = true;
                lock.notifyAll();
            }
        }
    }

    private volatile boolean mAppIsInit;

    private volatile boolean mSurfaceCreated;

    private RenderBackend mBackend;

    private MainLooperQueue mUserQueue;

    /**
     * Holds a single permit, which means a UserDrawFrame is not already queued. tryAcquire failing
     * means one is pending.
     */
    private Semaphore mDrawEnqueued = new Semaphore(1, true);

    private volatile boolean mRenderEnabled = false;

    private ScenicInfoLogger mDefaultInfoLogger = new DefaultScenicInfoLogger();

    private ScenicInfoLogger.Info mInfo = new ScenicInfoLogger.Info();

    private GLRunnableQueue mGLQueue = new GLRunnableQueue();

    private ScenicApp mApp;
    private ScenicEngine mEngine;
    private ArrayList<UserSurfaceChanged> mActiveSurfaceChanged =
            new ArrayList<UserSurfaceChanged>();
    private ObjectPool<UserSurfaceChanged> mUserSurfaceChangedPool =
            new ObjectPool<UserSurfaceChanged>(new UserSurfaceChangedFactory());
    private UserDrawFrame mUserDrawFrame = new UserDrawFrame();
    private RunFrame mRunFrame = new RunFrame();

    // Frame rate logging data
    private volatile long startTime;
    private volatile long previousTime;
    private volatile double msAppUpdate;
    private volatile double msAppUpdateMin = Double.MAX_VALUE;
    private volatile double msAppUpdateMax = Double.MIN_VALUE;
    private volatile double msSceneUpdate;
    private volatile double msSceneUpdateMin = Double.MAX_VALUE;
    private volatile double msSceneUpdateMax = Double.MIN_VALUE;
    private volatile double msG;
    private volatile double msGMin = Double.MAX_VALUE;
    private volatile double msGMax = Double.MIN_VALUE;
    private volatile double msTraverseRender;
    private volatile double msTraverseRenderMin = Double.MAX_VALUE;
    private volatile double msTraverseRenderMax = Double.MIN_VALUE;
    private volatile double betweenms;
    private volatile int fc = 0;
    private volatile int fc_cpu = 0;
    private volatile int fc_gpu = 0;
    private volatile long lastPrint = System.nanoTime();
    private volatile long lastEndTime = System.nanoTime();
    private volatile long latestMaxTime = Long.MIN_VALUE;
    private volatile long latestMinTime = Long.MAX_VALUE;
    private volatile int mNumGeomsDrawn = 0;
    private volatile int mMaxNumGeomsDrawn = 0;
    private volatile int mMinNumGeomsDrawn = Integer.MAX_VALUE;
    // -------------------------
    private final AtomicInteger mDirtyFrame = new AtomicInteger(1);
    private volatile boolean lastFrameSkipped = false;
    private boolean mSkipIncrement = false;
    private volatile double msFrameSkipTotal;
    private volatile int frameSkipCount;
    private volatile long lastFrameSkipStart;
    private static long sMsPerFrameOnDirty = 15;

    private static final boolean DEFAULT_FRAME_UPDATE_SUSPEND_ENABLED = true;
    private static final long DEFAULT_FRAME_UPDATE_SUSPEND_TIME_MILLIS = 100L;

    private boolean mFrameUpdateSuspendEnabled = DEFAULT_FRAME_UPDATE_SUSPEND_ENABLED;
    private long mFrameUpdateSuspendTimeMillis = DEFAULT_FRAME_UPDATE_SUSPEND_TIME_MILLIS;
    private FrameUpdateSuspendListener mFrameUpdateSuspendListener;
    private Runnable mFrameUpdateSuspendTask;
    private boolean mIsUserDrawFrameSuspended;
    private boolean mHasStopped = false;

    /*
     * (non-Javadoc)
     * @see android.view.View#View(android.content.Context)
     */
    public ScenicGLSurfaceView(Context context) {
        super(context);
        localInit(context);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public ScenicGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        localInit(context);
    }

    /**
     * <p>Queues a frame run on the opengl-thread</p>
     */
    private void requestHandleGL() {
        queueEvent(mRunFrame);
    }

    /**
     * <p>Will swap chains</p>
     */
    private void requestSwap() {
        requestRender();
    }

    public ScenicGLSurfaceView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs);
        localInit(context);
    }

    private void localInit(Context context) {
        // Skipped in the layout editor, where the native library is not loaded. mUserQueue stays
        // null in that case.
        if (!isInEditMode()) {
            // Load core dependency
            // Throws an UnsatisfiedLinkError if not found
            System.loadLibrary("sceniccore");

            // Must be initialized from the UI thread before
            // the opengl-thread is created for the correct handler is used.
            mUserQueue = new MainLooperQueue();
        }
    }

    /**
     * Static, so it changes the idle polling interval for every instance.
     */
    public static void setMinUpdateIntervalOnDirty(int msPerFrame) {
        sMsPerFrameOnDirty = msPerFrame;
    }

    /**
     * Enables or disables suspension of frame update when scene has no changes for a certain
     * period of time. When suspended, i.e. no re-rendering is done, the update may be resumed
     * by any thread and involves posting an update event on the render thread which may increase
     * the frame rate again, and free up some CPU resources.
     *
     * @param enabled If suspend should be enabled or not.
     */
    public void setFrameUpdateSuspendEnabled(boolean enabled) {
        mFrameUpdateSuspendEnabled = enabled;
    }

    /**
     * Sets the time to wait for frame update suspend due to no changes to scene.
     *
     * @param timeMillis The time in milliseconds.
     */
    public void setFrameUpdateSuspendTime(long timeMillis) {
        mFrameUpdateSuspendTimeMillis = timeMillis;
    }

    /**
     * Sets the listener which gets called to inform when frame update suspention is toggled.
     *
     * @param listener The listener implementation.
     */
    public void setFrameUpdateSuspendListener(FrameUpdateSuspendListener listener) {
        mFrameUpdateSuspendListener = listener;
    }

    /**
     * Resumes any previously suspended update.
     */
    private void resumeFrameUpdate() {

        cancelFrameUpdateSuspend();
        // Re-enqueues only after a real suspension. Otherwise a draw is already queued or delayed,
        // and the semaphore would refuse a second one anyway.
        if (updateFrameUpdateSuspended(false)) {
            // Restarts the delta clock so the first frame after a suspension doesn't get the whole
            // idle period as its deltaSeconds.
            previousTime = getAbsoluteTime();
            enqueueUserDraw(); // re-enqueue update
        }
    }

    private void cancelFrameUpdateSuspend() {
        if (mFrameUpdateSuspendTask != null) {
            mUserQueue.cancelRunnable(mFrameUpdateSuspendTask);
            mFrameUpdateSuspendTask = null;
        }
    }

    // There will only be one task succeeding at a time since the execution on the render thread
    // is sequential (re-enqueueing).
    private void scheduleFrameUpdateSuspend() {
        if (!mFrameUpdateSuspendEnabled) {
            return;
        }

        if (mFrameUpdateSuspendTask == null) {
            mFrameUpdateSuspendTask = new Runnable() {

                @Override
                public void run() {
                    // The listener is told only when the state actually changes.
                    updateFrameUpdateSuspended(true); // task was executed, so suspend immediately
                    mFrameUpdateSuspendTask = null; // remove task since it's executed
                }
            };
            mUserQueue.enqueueDelayed(mFrameUpdateSuspendTask, mFrameUpdateSuspendTimeMillis);
        }
    }

    /**
     * Updated the {@link #mIsUserDrawFrameSuspended} field to new value, if not same as old.
     *
     * @param suspend If suspension or not. True pauses updates, false resumes.
     * @return True if mIsUserDrawFrameSuspended has changed so that the listener gets called.
     */
    private boolean updateFrameUpdateSuspended(boolean suspend) {
        // Repeated calls with the same state are ignored and the listener is not called again.
        if (mIsUserDrawFrameSuspended == suspend) {

            return false; // no change
        }

        // update
        mIsUserDrawFrameSuspended = suspend;
        if (mFrameUpdateSuspendListener != null) {
            if (suspend) {
                mFrameUpdateSuspendListener.onSuspended();
            } else {
                mFrameUpdateSuspendListener.onResumed();
            }
        }

        return true; // updated
    }

    public void setRenderbackend(RenderBackend backend) {
        mBackend = backend;

        ScenicEngine engine = new ScenicEngine(backend, mUserQueue, mGLQueue);
        engine.setFrameDirtyListener(this);

        setEngine(engine);
    }

    @Override
    public RunnableQueue getUserQueue() {
        return mUserQueue;
    }

    private void releaseGLBlock() {
        // This function will wake up the user thread
        // allowing it to continue execution after this waits
        mBackend.frameCompleted();
    }

    private void runFrame() {
        mBackend.runFrame();
    }

    private void enqueueUserDraw() {
        if (mRenderEnabled && mDrawEnqueued.tryAcquire()) {
            mUserQueue.enqueue(mUserDrawFrame);
        }
    }

    private void executeFrame() {

        // Thread CPU time, not wall time. This runs on the GL thread through RunFrame, so it
        // measures GL-thread work only.
        long time1 = SystemClock.currentThreadTimeMillis();

        runFrame();

        long endTime = SystemClock.currentThreadTimeMillis();
        long timeDiff = endTime - time1;

        msG += timeDiff;
        fc_gpu++;
        if (timeDiff < msGMin) {
            msGMin = timeDiff;
        }
        if (timeDiff > msGMax) {
            msGMax = timeDiff;
        }
    }

    private void printFps() {
        long currentDiffTime = System.nanoTime() - lastEndTime;
        if (CoreInfo.getLogTaskEnabled(CoreInfo.TASK_LOG_FPS)) {
            int numGeomsDrawn = mBackend.getNumDrawCallsLastFrame();
            mNumGeomsDrawn += numGeomsDrawn;

            mMaxNumGeomsDrawn = Math.max(mMaxNumGeomsDrawn, numGeomsDrawn);
            mMinNumGeomsDrawn = Math.min(mMinNumGeomsDrawn, numGeomsDrawn);

            betweenms += currentDiffTime / 1000000.0;
            fc++;
            long currentTime = System.nanoTime();
            long currentTimeDiff = currentTime - lastEndTime;
            if (currentTimeDiff > latestMaxTime) {
                latestMaxTime = currentTimeDiff;
            }
            if (currentTimeDiff < latestMinTime) {
                latestMinTime = currentTimeDiff;
            }

            // The division is done on longs, so the time is cut to whole milliseconds before it
            // becomes a float. For example, 1,500,750,000 ns gives 1500 ms, which is 1.5 s.
            float delatMill = (currentTime - lastPrint) / 1000000;
            float deltaSeconds = delatMill / 1000.0f;
            // With a log frequency of 2, the threshold is 0.5 s, so about two reports are made per
            // second.
            float printThreshold = 1.0f / CoreInfo.getFpsLogFrequency();
            if (deltaSeconds > printThreshold) {

                // Find out if we should use the attached info logger
                // or the default if no other attached.
                ScenicInfoLogger logger = CoreInfo.getInfoLogger();
                if (logger == null) {
                    logger = mDefaultInfoLogger;
                }

                if (fc_gpu > 0) {
                    msG /= fc_gpu;
                } else {
                    msG = 0;
                }

                // fc is at least 1 here because it was incremented above in this call.
                msAppUpdate /= fc;
                msSceneUpdate /= fc;

                if (fc_cpu > 0) {
                    msTraverseRender /= fc_cpu;
                } else {
                    msTraverseRender = 0;
                    msTraverseRenderMax = 0;
                    msTraverseRenderMin = 0;
                }

                betweenms /= fc;
                double framePerSecondMax = 1000000000.0 / latestMinTime;
                double framePerSecondMin = 1000000000.0 / latestMaxTime;
                // Calculate milliseconds per frame
                double msPerFrame = (currentTime - lastPrint) / 1000000.0 / fc;
                double msPerFrameMin = latestMinTime / 1000000.0;
                double msPerFrameMax = latestMaxTime / 1000000.0;

                // Fill info to send to logger
                mInfo.frameCount  = fc;
                mInfo.secondsFromLastLog = deltaSeconds;
                mInfo.framePerSecondAvg = 1000.0 / msPerFrame;
                mInfo.framePerSecondMin = framePerSecondMin;
                mInfo.framePerSecondMax = framePerSecondMax;
                mInfo.msPerFrameAvg = msPerFrame;
                mInfo.msPerFrameMin = msPerFrameMin;
                mInfo.msPerFrameMax = msPerFrameMax;
                mInfo.msAppUpdateAvg = msAppUpdate;
                mInfo.msAppUpdateMin = msAppUpdateMin;
                mInfo.msAppUpdateMax = msAppUpdateMax;
                mInfo.msSceneUpdateAvg = msSceneUpdate;
                mInfo.msSceneUpdateMin = msSceneUpdateMin;
                mInfo.msSceneUpdateMax = msSceneUpdateMax;
                mInfo.msTraverseRenderAvg = msTraverseRender;
                mInfo.msTraverseRenderMin = msTraverseRenderMin;
                mInfo.msTraverseRenderMax = msTraverseRenderMax;
                mInfo.msOpenGLAvg = msG;
                mInfo.msOpenGLMin = msGMin;
                mInfo.msOpenGLMax = msGMax;
                // This is the time per frame not covered by the measured stages. For example, 16.7
                // - 3 - 2 - 4 - 5 = 2.7 ms.
                mInfo.msBetweenFramesAvg =
                        msPerFrame - msAppUpdate - msSceneUpdate - msTraverseRender - msG;
                mInfo.msBetweenFramesMin =
                        msPerFrameMin - msAppUpdateMin - msSceneUpdateMin - msTraverseRenderMin
                                - msGMin;
                mInfo.msBetweenFramesMax =
                        msPerFrameMax - msAppUpdateMax - msSceneUpdateMax - msTraverseRenderMax
                                - msGMax;
                mInfo.numGeomsDrawn = mNumGeomsDrawn;
                mInfo.numGeomsDrawnMin = mMinNumGeomsDrawn;
                mInfo.numGeomsDrawnMax = mMaxNumGeomsDrawn;
                mInfo.numGeomsDrawnAvg = mNumGeomsDrawn * 1.0 / fc;
                mInfo.msSleepTimeTotal = (int) Math.round(msFrameSkipTotal);
                mInfo.sleptFrameCount = frameSkipCount;
                // The share of wall time spent waiting on non-dirty polls. For example, 250 ms
                // slept in a 1000 ms window gives 25.
                mInfo.sleptFramesPercentage =
                        Math.round(msFrameSkipTotal / ((currentTime - lastPrint) / 1000000.0)
                                * 100.0);

                // Send info to logger
                logger.log(mInfo);

                // Every accumulator and extreme is reset so the next report covers only its own
                // window.
                msFrameSkipTotal = 0;
                frameSkipCount = 0;

                mNumGeomsDrawn = 0;
                mMaxNumGeomsDrawn = 0;
                mMinNumGeomsDrawn = Integer.MAX_VALUE;
                msG = 0.0;
                msAppUpdate = 0.0;
                msSceneUpdate = 0.0;
                fc = 0;
                fc_cpu = 0;
                fc_gpu = 0;
                msTraverseRender = 0.0;
                betweenms = 0.0;
                latestMaxTime = Long.MIN_VALUE;
                latestMinTime = Long.MAX_VALUE;
                lastPrint = currentTime;
                msAppUpdateMin = Double.MAX_VALUE;
                msAppUpdateMax = Double.MIN_VALUE;
                msSceneUpdateMin = Double.MAX_VALUE;
                msSceneUpdateMax = Double.MIN_VALUE;
                msGMin = Double.MAX_VALUE;
                msGMax = Double.MIN_VALUE;
                msTraverseRenderMin = Double.MAX_VALUE;
                msTraverseRenderMax = Double.MIN_VALUE;
            }
            lastEndTime = System.nanoTime();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Kick the next user frame; the actual work is driven by the queues.
        enqueueUserDraw();
    }

    /**
     * If tryAcquire fails, a draw is pending, so it is removed. The release then runs in both
     * cases and leaves exactly one permit again.
     */
    private void cancelRunnables() {
        if (!mDrawEnqueued.tryAcquire()) {
            mUserQueue.cancelRunnable(mUserDrawFrame);
        }
        mDrawEnqueued.release();
        synchronized (mActiveSurfaceChanged) {
            for (int i = 0; i < mActiveSurfaceChanged.size(); i++) {
                mUserQueue.cancelRunnable(mActiveSurfaceChanged.get(i));
            }
        }
    }

    /**
     * Rendering stays off until UserSurfaceChanged has run on the user thread and turned it back
     * on.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Need to disable rendering until onSurfaceChanged on the renderer has been called
        mRenderEnabled = false;
        mDirtyFrame.incrementAndGet();
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mDirtyFrame.incrementAndGet();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.i("onSurfaceChanged: width = " + width + " height = " + height);

        // Pooled event. It is recycled at the end of its own run.
        UserSurfaceChanged event = mUserSurfaceChangedPool.get();
        event.width = width;
        event.height = height;
        event.mSurfaceCreated = mSurfaceCreated;
        // Passes the "just created" state to this event once, so reinit is told about a new
        // surface only for the first change after onSurfaceCreated.
        mSurfaceCreated = false;
        mDirtyFrame.incrementAndGet();

        // post returns false when the main looper is exiting. In that case the event is not
        // tracked for cancellation.
        synchronized (mActiveSurfaceChanged) {
            if (!mUserQueue.enqueue(event)) {
                return;
            }
            // Tracked so cancelRunnables can remove surface changes that haven't run yet.
            mActiveSurfaceChanged.add(event);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.i("onSurfaceCreated");

        mBackend.onSurfaceCreated();
        getEngine().onSurfaceCreated();

        mSurfaceCreated = true;
        mDirtyFrame.incrementAndGet();

        startTime = SystemClock.elapsedRealtime();
        // Zero makes the first delta cover the whole time since the surface was created.
        previousTime = 0;
    }

    /**
     * Rendering is disabled before the GL thread pauses and pending user work is cancelled. The
     * dirty mark makes sure a frame is drawn after resume.
     */
    @Override
    public void onPause() {
        if (mApp != null) {
            mApp.onPause();
        }

        mRenderEnabled = false;
        super.onPause();
        cancelRunnables();
        mBackend.purgeDraws();
        mDirtyFrame.incrementAndGet();
    }

    @Override
    public void onResume() {
        if (mApp != null) {
            mApp.onResume();
        }
        // Mark the frame dirty so the next frame gets drawn after resuming
        mDirtyFrame.incrementAndGet();
        // Enabled before super.onResume so the first onDrawFrame can enqueue a user draw.
        mRenderEnabled = true;
        super.onResume();
    }

    /**
     * Order matters. The app and engine are torn down and rendering is stopped before the backend
     * is destroyed. Once mBackend is null, a second call does nothing.
     */
    public void destroy() {
        RenderBackend backend = mBackend;
        if (backend != null) {
            if (mAppIsInit) {
                mApp.destroy();
                mApp = null;
            }

            mBackend = null;

            mEngine.release();
            mEngine = null;

            // Make sure no more render loops will occur
            mRenderEnabled = false;
            cancelRunnables();

            // While the GL thread is alive, the backend is destroyed on it and the caller blocks
            // until that finishes. The lock is held across enqueue, so the notify cannot be
            // missed.
            if (!mHasStopped) {
                Object lock = new Object();
                GLThreadOnStop onStop = new GLThreadOnStop(backend, lock);
                synchronized (lock) {
                    enqueue(onStop);
                    // The loop guards against spurious wakeups. Interrupts are swallowed and the
                    // wait continues until isdone is set.
                    while (!onStop.isdone) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mHasStopped = true;
            } else {
                // After detach the GL thread is gone and queued events would never run, so the
                // backend is destroyed on the calling thread.
                backend.destroy();
            }

            if (backend instanceof NativeClass) {
                ((NativeClass)backend).release();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before super, which stops the GL thread, so that destroy no longer waits on GL
        // events.
        mHasStopped = true;
        super.onDetachedFromWindow();
        System.gc();
    }

    public void setEngine(ScenicEngine engine) {
        mEngine = engine;
        mEngine.setWaitCompletionListener(this);
    }

    public ScenicEngine getEngine() {
        return mEngine;
    }

    /**
     * Returns the current Scenic application being used.
     *
     * @return The application object.
     * @see #setApp(com.sonyericsson.scenic.system.ScenicApp)
     */
    public ScenicApp getApp() {
        return mApp;
    }

    /**
     * Sets a new Scenic application used to update scene each frame.
     *
     * @param app The application object.
     * @see #getApp()
     */
    public void setApp(ScenicApp app) {
        mApp = app;
    }

    /**
     * <p>This needs to be called prior to any GL functionality.</p>
     * <p>It should be called from the onCreate* or onStart function in
     * the activity, and needs to be done before Eaglview onCreate*</p>
     * <p>A typical pattern is:</p>
     * <p>myglview = new EaglView(Context)</p>
     * <p>myglview.initialize()</p>
     * <p>then the rest like</p>
     * <p>myglview.setEglContextFactory(...)</p>
     */
    public void initialize() {
        // RENDERMODE_WHEN_DIRTY draws only on requestRender. Frames are driven by requestSwap
        // rather than continuously.
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean enqueue(Runnable event) {
        // queueEvent gives no result, so success is always reported.
        queueEvent(event);
        return true;
    }

    private void userUpdateFrame() {
        long usedTimeFromStart = getAbsoluteTime();
        // Milliseconds since surface creation, for example 1016 - 1000 = 16 ms, which gives 0.016
        // s.
        float deltaSeconds = (usedTimeFromStart - previousTime) * 0.001f;
        previousTime = usedTimeFromStart;

        // ---------- App Update ----------
        long time1 = SystemClock.currentThreadTimeMillis();

        updateScenicApplication(mApp, usedTimeFromStart, deltaSeconds);

        long time2 = SystemClock.currentThreadTimeMillis();
        long timeDiff = time2 - time1;
        msAppUpdate += timeDiff;
        if (timeDiff < msAppUpdateMin) {
            msAppUpdateMin = timeDiff;
        }
        if (timeDiff > msAppUpdateMax) {
            msAppUpdateMax = timeDiff;
        }
        // //////////////////////////////

        // ---------- Scene update ----------
        time1 = SystemClock.currentThreadTimeMillis();

        // Native updates updates scene transform
        getEngine().nativeUpdateScene(usedTimeFromStart, deltaSeconds);

        // updates scene animation
        getEngine().updateScene(usedTimeFromStart, deltaSeconds);

        time2 = SystemClock.currentThreadTimeMillis();
        timeDiff = time2 - time1;
        msSceneUpdate += timeDiff;
        if (timeDiff < msSceneUpdateMin) {
            msSceneUpdateMin = timeDiff;
        }
        if (timeDiff > msSceneUpdateMax) {
            msSceneUpdateMax = timeDiff;
        }
        // ///////////////////////////////////

        printFps();
    }

    /**
     * Gets the number of milliseconds elapsed since the surface was created.
     * @return The time in milliseconds.
     */
    private long getAbsoluteTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Updates the application for the current frame.
     * @param app Application to update.
     * @param usedTimeFromStart Time used from start.
     * @param deltaSeconds Time used from last update to current one.
     */
    protected void updateScenicApplication(ScenicApp app, long usedTimeFromStart,
                                           float deltaSeconds) {
        app.update(usedTimeFromStart, deltaSeconds);
    }

    private void userDrawFrame() {
        // ---------- Scene render ----------
        long time1 = SystemClock.currentThreadTimeMillis();

        // native render to build native drawables
        getEngine().render();

        long time2 = SystemClock.currentThreadTimeMillis();
        long timeDiff = time2 - time1;
        msTraverseRender += timeDiff;
        if (timeDiff < msTraverseRenderMin) {
            msTraverseRenderMin = timeDiff;
        }
        if (timeDiff > msTraverseRenderMax) {
            msTraverseRenderMax = timeDiff;
        }
        // ////////////////////////////////////
        fc_cpu++;
    }

    /**
     * The GL side is queued for one frame between begin and end of the backend wait. The
     * user-thread block is then released.
     */
    @Override
    public void requestWaitCompletion() {
        long backendObject = mBackend.beginWaitCompletion();

        requestHandleGL();

        mBackend.endWaitCompletion(backendObject);
        releaseGLBlock();
    }

    @Override
    public void onFrameDirty(int frame) {
        if (!mSkipIncrement) {
            resumeFrameUpdate();
            // Caps the count at 1, so many dirty notifications between frames still draw only one
            // frame. A value above 1 can come only from the surface and lifecycle paths.
            if (mDirtyFrame.incrementAndGet() > 1) {
                mDirtyFrame.decrementAndGet();
            }
        }
    }

    private class UserSurfaceChangedFactory implements ObjectPool.ObjectFactory<UserSurfaceChanged> {

        @Override
        public UserSurfaceChanged newObject(ObjectPool<UserSurfaceChanged> pool) {
            return new UserSurfaceChanged(pool);
        }
    }

    /**
     * Runs on the main looper. Each run lets GL work for one frame proceed, updates the app and
     * scene, and draws only when the frame is dirty. When nothing is dirty and updates aren't
     * suspended, it polls again after sMsPerFrameOnDirty ms instead of waiting for a swap.
     */
    private class UserDrawFrame implements Runnable {

        @Override
        public void run() {
            // Released first so that this run, or any thread, may enqueue the next draw. At most
            // one UserDrawFrame is ever pending on the user queue.
            mDrawEnqueued.release();
            // skip any queued up user draws
            if (mRenderEnabled) {
                // Adds the wall time since the previous poll was scheduled to the slept-time
                // totals.
                if (lastFrameSkipped) {
                    msFrameSkipTotal += ((System.nanoTime() - lastFrameSkipStart) / 1000000.0);
                    frameSkipCount++;
                    lastFrameSkipped = false;
                }
                // Wait until GLThread is ready with previous frame
                requestHandleGL();
                userUpdateFrame();
                int frame = mDirtyFrame.get();
                if (frame > 0) {
                    mDirtyFrame.decrementAndGet();
                    // The flag makes onFrameDirty, if it is reached during setFrameDirty, neither
                    // resume updates nor bump the counter again. The frame being drawn now would
                    // otherwise count as dirty a second time.
                    mSkipIncrement = true;
                    mEngine.setFrameDirty();
                    mSkipIncrement = false;
                    userDrawFrame();
                }
                // Must follow userDrawFrame so the GL side never consumes a half-built frame, and
                // must come before requestSwap.
                releaseGLBlock();
                // Wait until GLThread is ready with current frame
                if (frame > 0) {
                    // cause a swap if this thread was allowed draw a frame
                    // other then that the frame might be same since a draw could
                    // override a swaps input.
                    requestSwap();
                } else if (!mIsUserDrawFrameSuspended && mDrawEnqueued.tryAcquire()) {
                    // The permit taken just above keeps this delayed run the only pending draw.
                    // When updates are suspended nothing is re-enqueued, and only
                    // resumeFrameUpdate restarts the loop.
                    mUserQueue.enqueueDelayed(mUserDrawFrame, sMsPerFrameOnDirty);
                    lastFrameSkipped = true;
                    lastFrameSkipStart = System.nanoTime();
                    scheduleFrameUpdateSuspend();
                }
            }
        }
    }

    private class UserSurfaceChanged implements Runnable {
        private ObjectPool<ScenicGLSurfaceView.UserSurfaceChanged> mPool;
        public int width;
        public int height;
        public boolean mSurfaceCreated;

        public UserSurfaceChanged(ObjectPool<ScenicGLSurfaceView.UserSurfaceChanged> pool) {
            mPool = pool;
        }

        @Override
        public void run() {
            // It has started running, so it must no longer be cancelled.
            synchronized (mActiveSurfaceChanged) {
                mActiveSurfaceChanged.remove(this);
            }
            requestHandleGL();
            getEngine().onSurfaceChanged(width, height);
            // mApp must be set before the first surface change. The first run calls init, and
            // later runs call reinit.
            if (!mAppIsInit) {
                mApp.init(getEngine());
                mAppIsInit = true;
            } else {
                mApp.reinit(mSurfaceCreated);
                if (mSurfaceCreated) {
                    getEngine().onSurfaceRecreated();
                }
            }
            // Make sure that re-initialize is done before BG-Thread tries to render
            releaseGLBlock();

            mRenderEnabled = true;
            // kick once
            enqueueUserDraw();
            // Recycled last because the fields above are read until this point.
            mPool.recycle(this);
        }
    }

    private class GLRunnableQueue implements RunnableQueue {

        @Override
        public boolean enqueue(Runnable run) {
            queueEvent(run);
            return true;
        }

    }

    private class RunFrame implements Runnable {
        @Override
        public void run() {
            executeFrame();
        }
    }

    public void onStart() {

    };

    public void onStop() {
        // Code implemented by client
    };
}

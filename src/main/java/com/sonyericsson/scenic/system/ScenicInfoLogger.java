package com.sonyericsson.scenic.system;

/**
 * This class is responsible for regularly logging information, such as
 * performance statistics. Use
 * {@link CoreInfo#setInfoLogger(ScenicInfoLogger)} to set the active logger.
 * 
 * A default implementation is available as {@link DefaultScenicInfoLogger}.
 */
public interface ScenicInfoLogger {
    /**
     * Statistics info holder.
     */
    public static class Info {
        /**
         * A plain mutable holder with public fields. Nothing checks ranges or the Min <= Avg <=
         * Max ordering.
         */
        public int frameCount;

        public double framePerSecondAvg;
        public double msPerFrameAvg;
        public double framePerSecondMin;
        public double msPerFrameMin;
        public double framePerSecondMax;
        public double msPerFrameMax;

        public double msAppUpdateAvg;
        public double msAppUpdateMin;
        public double msAppUpdateMax;

        public double msSceneUpdateAvg;
        public double msSceneUpdateMin;
        public double msSceneUpdateMax;

        public double msTraverseRenderAvg;
        public double msTraverseRenderMin;
        public double msTraverseRenderMax;

        public double msOpenGLAvg;
        public double msOpenGLMin;
        public double msOpenGLMax;

        /**
         * DefaultScenicInfoLogger does not print this value.
         */
        public double secondsFromLastLog;
        public double msBetweenFramesAvg;
        public double msBetweenFramesMin;
        public double msBetweenFramesMax;

        public double numGeomsDrawnAvg;
        /**
         * Sits alongside the Avg/Min/Max triple. DefaultScenicInfoLogger prints only the triple.
         */
        public int numGeomsDrawn;
        public int numGeomsDrawnMin;
        public int numGeomsDrawnMax;

        public int sleptFrameCount;
        public double sleptFramesPercentage;
        public double msSleepTimeTotal;
    }

    /**
     * Called to log the provided set of statistics.
     * @param info The statistics to log.
     */
    void log(Info info);
}

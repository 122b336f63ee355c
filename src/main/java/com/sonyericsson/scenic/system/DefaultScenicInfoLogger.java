/*
 * Turns one ScenicInfoLogger.Info snapshot of frame statistics into a multi-line report and writes
 * it to the Android log. The log method copies the timing averages, minimums and maximums out of
 * the Info object, then reads three memory counters straight from the native CoreInfo methods, so
 * those reflect the moment of logging rather than values carried in the Info. All figures are
 * appended to one StringBuilder and emitted as a single info-level entry. The instance holds no
 * state, so repeated or concurrent calls do not affect each other.
 */
package com.sonyericsson.scenic.system;

import android.util.Log;

/**
 * This is a default implementation of a class which is responsible for regularly logging information,
 * such as FPS. To use this logger, you should set this as the active logger by calling
 * {@link CoreInfo#setInfoLogger(ScenicInfoLogger)}.
 */
public class DefaultScenicInfoLogger implements ScenicInfoLogger {

    /**
     * Only reads the passed Info; the memory figures are queried from CoreInfo here instead.
     */
    @Override
    public void log(Info info) {
        double fpsAvg = info.framePerSecondAvg;
        double msPerFrameAvg = info.msPerFrameAvg;
        double fpsMin = info.framePerSecondMin;
        double msPerFrameMin = info.msPerFrameMin;
        double fpsMax = info.framePerSecondMax;
        double msPerFrameMax = info.msPerFrameMax;

        double msAppUpdateAvg = info.msAppUpdateAvg;
        double msAppUpdateMin = info.msAppUpdateMin;
        double msAppUpdateMax = info.msAppUpdateMax;

        double msSceneUpdateAvg = info.msSceneUpdateAvg;
        double msSceneUpdateMin = info.msSceneUpdateMin;
        double msSceneUpdateMax = info.msSceneUpdateMax;

        double msTraverseRenderAvg = info.msTraverseRenderAvg;
        double msTraverseRenderMin = info.msTraverseRenderMin;
        double msTraverseRenderMax = info.msTraverseRenderMax;

        double msOpenGLAvg = info.msOpenGLAvg;
        double msOpenGLMin = info.msOpenGLMin;
        double msOpenGLMax = info.msOpenGLMax;

        double msBetweenFramesAvg = info.msBetweenFramesAvg;
        double msBetweenFramesMin = info.msBetweenFramesMin;
        double msBetweenFramesMax = info.msBetweenFramesMax;

        // Casting to double before dividing keeps the fraction, so 1536 bytes reports as 1.5 kB,
        // where integer division would give 1.
        int coreMemUsageBytes = CoreInfo.getMemoryUsageBytes();
        double coreMemUsageKB = ((double)coreMemUsageBytes)/1024;

        int coreGLBufferMemBytes = CoreInfo.getGLBufferMemoryUsage();
        double coreGLBufferMemKB = ((double)coreGLBufferMemBytes)/1024;

        int coreGLTextureMemBytes = CoreInfo.getGLTextureMemoryUsage();
        double coreGLTextureMemKB = ((double)coreGLTextureMemBytes)/1024;

        // Each section follows the same pattern: average first, then [min, max] in brackets, with
        // newline-plus-dash prefixes making one indented line per metric.
        StringBuilder sb = new StringBuilder();
        sb.append("Avg FPS: ");
        sb.append(fpsAvg);
        sb.append(" (");
        sb.append(msPerFrameAvg);
        sb.append(" ms/frame)");
        sb.append("\n - Min FPS: ");
        sb.append(fpsMin);
        sb.append(" (");
        sb.append(msPerFrameMin);
        sb.append(" ms/frame) ");
        sb.append("\n - Max FPS: ");
        sb.append(fpsMax);
        sb.append(" (");
        sb.append(msPerFrameMax);
        sb.append(" ms/frame) ");
        sb.append("\n - App Update: ");
        sb.append(msAppUpdateAvg);
        sb.append(" ms. [");
        sb.append(msAppUpdateMin);
        sb.append(", ");
        sb.append(msAppUpdateMax);
        sb.append("]");
        sb.append("\n - Scene Update: ");
        sb.append(msSceneUpdateAvg);
        sb.append(" ms. [");
        sb.append(msSceneUpdateMin);
        sb.append(", ");
        sb.append(msSceneUpdateMax);
        sb.append("]");
        sb.append("\n - Render: ");
        sb.append(msTraverseRenderAvg);
        sb.append(" ms. [");
        sb.append(msTraverseRenderMin);
        sb.append(", ");
        sb.append(msTraverseRenderMax);
        sb.append("]");
        sb.append("\n - GL: ");
        sb.append(msOpenGLAvg);
        sb.append(" ms. [");
        sb.append(msOpenGLMin);
        sb.append(", ");
        sb.append(msOpenGLMax);
        sb.append("]");

        sb.append("\n - Between+Unknown: ");
        sb.append(msBetweenFramesAvg);
        sb.append(" ms. [");
        sb.append(msBetweenFramesMin);
        sb.append(",");
        sb.append(msBetweenFramesMax);
        sb.append("]");

        // The three memory lines report kB values computed above, not fields of info.
        sb.append(" ");
        sb.append("\n - Core Memory (not counting data): ");
        sb.append(coreMemUsageKB);
        sb.append(" kB");
        sb.append("\n - Vertex Buffer Memory: ");
        sb.append(coreGLBufferMemKB);
        sb.append(" kB");
        sb.append("\n - Texture Memory: ");
        sb.append(coreGLTextureMemKB);
        sb.append(" kB");
        sb.append("\n - Draw calls: ");
        // The draw-call average is a double while its min and max are ints, so the average may
        // print with a fraction and the bounds never do.
        sb.append(info.numGeomsDrawnAvg);
        sb.append(" [");
        sb.append(info.numGeomsDrawnMin);
        sb.append(", ");
        sb.append(info.numGeomsDrawnMax);
        sb.append("]");
        sb.append("\n - On-Dirty Sleep Time: ");
        // Math.round on a double yields a long, so the total sleep time prints as whole
        // milliseconds, e.g. 12.6 becomes 13.
        sb.append(Math.round(info.msSleepTimeTotal));
        sb.append(" ms (");
        sb.append(info.sleptFramesPercentage);
        sb.append("%)");
        sb.append(" Skipped rendering ");
        sb.append(info.sleptFrameCount);
        sb.append(" non-dirty frames.\n");

        // The whole report goes out as one info-level call under the tag "SS", with the embedded
        // newlines kept inside that single entry.
        Log.i("SS", sb.toString());
    }

}

package com.sonyericsson.album.debug.scenic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.scenic.system.ScenicGLSurfaceView;

/**
 * Scenic debug utility class.
 */
public final class ScenicDebugUtil {

    private ScenicDebugUtil() {
    }

    /**
     * Sets frame update suspend to GLSurfaceView if it is enabled in debug settings.
     *
     * @param glSurfaceView surface view to set frame update suspend
     */
    public static void setFrameUpdateSuspendForDebug(@NonNull ScenicGLSurfaceView glSurfaceView) {

        // The toasts below use the view's context, captured when the listener is created.
        final Context context = glSurfaceView.getContext();
        ScenicDebugValueHelper debugValueHelper = new ScenicDebugValueHelper(context);
        // The enabled flag and suspend time are reapplied from the current preferences on every
        // call.
        glSurfaceView.setFrameUpdateSuspendEnabled(debugValueHelper.isFrameUpdateSuspend());
        glSurfaceView.setFrameUpdateSuspendTime(debugValueHelper.getFrameUpdateSuspendTime());
        // The toast listener is set only when the option is on. Turning it off removes a
        // listener set earlier on the same view.
        if (debugValueHelper.isFrameUpdateSuspendShowToastLifecycle()) {
            glSurfaceView.setFrameUpdateSuspendListener(
                    new ScenicGLSurfaceView.FrameUpdateSuspendListener() {
                        @Override
                        public void onSuspended() {
                            Toast.makeText(context, "Suspended scenic frame update.",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResumed() {
                            Toast.makeText(context, "Resumed scenic frame update.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            glSurfaceView.setFrameUpdateSuspendListener(null);
        }
    }
}

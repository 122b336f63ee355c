package com.sonyericsson.album.util;

/**
 * Mechanism to notify app for cancel task or restart task.
 */
public class TaskMonitor {
    /**
     * Boolean to check if the app is running the task or not.
     */
    private static boolean sIsRunningTask;

    /**
     * Boolean to check if the task is need to restart or not.
     */
    private static boolean sNeedRestartTask;

    /**
     * Cancel listener. Will be triggered to cancel the task.
     */
    private static CancelListener sCancelListener;

    /**
     * Restart listener. Will be triggered to restart the task.
     */
    private static RestartListener sRestartListener;

    /**
     * Change the task running status.
     * @param flag the status of the task.
     */
    public static void changeTaskRunningStatus(boolean flag) {
        // All of these fields are plain statics with no synchronization, shared by every caller in
        // the process.
        sIsRunningTask = flag;
    }

    /**
     * Get current task running status.
     * @return running status.
     */
    public static boolean isRunningTask() {
        return sIsRunningTask;
    }

    /**
     * Set listener for cancel task.
     * @param cancelListener The cancelListener to be set.
     */
    public static void setCancelListener(CancelListener cancelListener) {
        // Only one listener of each kind is held. Setting a new one replaces the old one, and null
        // disables cancellation.
        sCancelListener = cancelListener;
    }

    /**
     * Set listener for restart task.
     * @param restartListener The restartListener to be set.
     */
    public static void setRestartListener(RestartListener restartListener) {
        sRestartListener = restartListener;
    }

    /**
     * Set flag to need restart the task.
     * @param flag the status of whether need to restart the task or not.
     */
    public static void setNeedRestartTask(boolean flag) {
        sNeedRestartTask = flag;
    }

    /**
     * Notify the task to cancel.
     */
    public static void cancelTask() {
        if (sCancelListener != null) {
            sCancelListener.onCancelTask();
            // The restart flag is raised only when a cancel listener actually ran. A cancel with
            // no listener leaves restartTask a no-op.
            setNeedRestartTask(true);
        }
    }

    /**
     * Notify the task to restart.
     */
    public static void restartTask() {
        if (sRestartListener != null && sNeedRestartTask) {
            sRestartListener.onRestartTask();
            // The flag is cleared after restarting, so a second restartTask with no cancel in
            // between does nothing. With no restart listener the flag stays set and a later call
            // still fires.
            setNeedRestartTask(false);
        }
    }

    /**
     * Interface of task cancellation.
     */
    public static interface CancelListener {
        /**
         * Call the method to cancel the task.
         */
        public void onCancelTask();
    }

    /**
     * Interface of restarting a task.
     */
    public static interface RestartListener {
        /**
         * Call the method to restart the task.
         */
        public void onRestartTask();
    }
}

package com.sonyericsson.album.ui.banner;

/**
 * Interface which can be implemented by scene nodes who want the controls below it
 * ( UiDrawable.getFlowControl() ) to receive these callbacks and pass on to the active children.
 */
public interface FlowControl {

    /** Enum defining the different FlowControl directions */
    public enum Direction {
        /**
         * Passed to start(Direction, boolean). DrawableWrapper forwards it unchanged to the
         * FlowControl of each layer that has one.
         */
        BACKWARD,
        BOTH,
        FORWARD
    };

    /**
     * Starts the FlowControl.
     */
    void start();

    /**
     * Starts or stops the FlowControl.
     * @param direction See {@link Direction} for further information.
     * @param start If true the FlowControl will move otherwise it will stop.
     */
    void start(Direction direction, boolean start);

    /**
     * Stops the FlowControl.
     */
    void stop();

}

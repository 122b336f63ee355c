/*
 * Runs an anonymous path, whose updatePath does nothing, through start, updates, pause, stop and a
 * fresh start, then checks where the restarted run stands.
 */
package com.sonyericsson.scenic.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.scenic.SceneNode;

import org.junit.Test;

/** A path's start, pause, stop and start again as a controller updates it each frame. */
public class AnimationPathBaseTest {

    @Test
    public void animationStartedAfterAPausedOneWasStoppedRuns() {
        AnimationPathBase path = new AnimationPathBase("slide", 100) {
            @Override
            public void updatePath(SceneNode node, float pathPosition) {
            }
        };
        path.startAnimation();
        path.update(null, 10, 0);
        path.update(null, 60, 0);
        path.pauseAnimation();
        path.update(null, 70, 0);
        path.stopAnimation();

        path.startAnimation();
        path.update(null, 200, 0);
        assertTrue(path.isDirty());
        path.update(null, 250, 0);
        // With a length of 100, 0.5 means the restarted run counts from its first update at 200
        // (250 - 200 = 50), not from the earlier run's times.
        assertEquals(0.5f, path.getPathPosition(), 0.001f);
    }
}

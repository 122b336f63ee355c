/*
 * Contract with two checks: whether the condition is active and whether it is fulfilled.
 */
package com.sonyericsson.album.albumcommon.fullscreen;

public interface SteppingCondition {

    boolean isActive();

    boolean isFulfilled();
}

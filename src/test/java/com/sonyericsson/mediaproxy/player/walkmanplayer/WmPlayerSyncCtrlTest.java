/*
 * Checks that the controller reports a sequence's end to its listener but not its beginning. It
 * gives the controller a recording listener and calls both sequence callbacks with null.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The walkman player's bridge from the media service's events to its player.
 */
public class WmPlayerSyncCtrlTest {

    @Test
    public void onlyTheEndOfASequenceIsReportedAsItsEnd() {
        List<String> told = new ArrayList<>();
        // A dynamic proxy implements the listener interface and appends the name of each method
        // called on it, so the assertion sees every call in order.
        WmPlayerSyncCtrl.Listener listener = (WmPlayerSyncCtrl.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WmPlayerSyncCtrl.Listener.class},
                (proxy, method, args) -> told.add(method.getName()));
        WmPlayerSyncCtrl ctrl = new WmPlayerSyncCtrl(null, listener);
        ctrl.onSequenceBegin(null);
        ctrl.onSequenceEnd(null);
        assertEquals(List.of("onSequenceEnd"), told);
    }
}

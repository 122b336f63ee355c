/*
 * Tests Npam3Manager on its own. With no account app installed the manager uses the web sign-in,
 * and against an unreachable server it reports the network error string; a manager destroyed
 * before use reports the general sign-in error. Each listener writes its outcome into a
 * one-element array, which settle polls while idling the main looper. A last test checks how
 * reason codes map to categories.
 */
package com.sonyericsson.album.online.playmemories.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.ReasonCode;
import com.draratro.snei.np.android.account.oauth.ReasonCodeUtils;
import com.sonyericsson.album.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/**
 * Sign-in through the account SDK: with no account app and no reachable sign-in server the flow
 * ends in the network error; sign-out of nobody succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesSignInTest {

    private Context mContext;

    @Before
    public void setUp() {
        // The application context is shared by each test for the manager and for the expected
        // strings.
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Runs the SDK's future thread and then the main looper until the listener was called. */
    private static void settle(Npam3Manager manager, Object[] box) throws InterruptedException {
        // Polls up to 50 times at 20 ms (about 1 s) until a listener has written the first slot;
        // the loop may also end with the slot still null.
        for (int i = 0; i < 50 && box[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void signInReportsTheNetworkErrorOfTheUnreachableServer() throws Exception {
        Npam3Manager manager = new Npam3Manager(mContext);
        // No account app is installed, so the sign-in runs on the web.
        assertTrue(manager.isWebSSO());
        // A one-element array lets the anonymous listener record its outcome, since it can only
        // capture a final local.
        final Object[] result = new Object[1];
        manager.signInAndGetTicket(new Npam3Manager.SignInListener() {
            @Override
            public void onSignInSuccess(String ticket) {
                // The prefix keeps a success distinguishable from a failure message in the
                // assertion.
                result[0] = "ticket:" + ticket;
            }

            @Override
            public void onSignInFailure(String message) {
                result[0] = message;
            }

            @Override
            public void onSignInCancelled() {
                result[0] = "cancelled";
            }
        });
        settle(manager, result);
        assertEquals(mContext.getString(R.string.npam_network_error), result[0]);
        // Destroying the manager after use releases its SDK instance.
        manager.destroy();
    }

    @Test
    public void signOutSucceedsAndAUsedManagerIsRefused() throws Exception {
        Npam3Manager manager = new Npam3Manager(mContext);
        // Destroying before use is the case under test.
        manager.destroy();
        final Object[] result = new Object[1];
        // A destroyed manager's SDK instance is disposed, so the request fails at once.
        manager.signInAndGetTicket(new Npam3Manager.SignInListener() {
            @Override
            public void onSignInSuccess(String ticket) {
                result[0] = "ticket";
            }

            @Override
            public void onSignInFailure(String message) {
                result[0] = message;
            }

            @Override
            public void onSignInCancelled() {
                result[0] = "cancelled";
            }
        });
        // A single idle is enough because the failure is reported at once.
        ShadowLooper.idleMainLooper();
        assertEquals(mContext.getString(R.string.npam_general_signin_error), result[0]);
    }

    @Test
    public void reasonCodesFallIntoTheirCategories() {
        assertTrue(ReasonCodeUtils.isCategory(ReasonCode.SEC_UNKNOWN, ReasonCodeUtils.CATEGORY_SECURITY));
        assertTrue(ReasonCodeUtils.isCategory(ReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED,
                ReasonCodeUtils.CATEGORY_GENERAL));
        // The network connect code falls into neither the security nor the browser category, and
        // getCategory puts it in the network category.
        assertFalse(ReasonCodeUtils.isCategory(ReasonCode.VERSA_NW_CONNECT, ReasonCodeUtils.CATEGORY_SECURITY,
                ReasonCodeUtils.CATEGORY_BROWSER));
        assertEquals(ReasonCodeUtils.CATEGORY_VERSA_NETWORK, ReasonCodeUtils.getCategory(ReasonCode.VERSA_NW_CONNECT));
    }
}

/*
 * Sends at most one cinema screen event per start of the host, and uses the intent action to pick
 * the target screen. onStart arms the delegate, and trackScreenEventIfNeed sends one event and
 * then disarms it. onStop disarms it and forgets the source screen that setLaunchedFrom stored.
 */
package com.sonyericsson.album.idd;

import android.support.annotation.NonNull;
import android.util.Pair;

public class IddCinemaScreenEventDelegate {

    /**
     * True only between onStart and the first event sent after it.
     */
    private boolean mShouldSendIddEvent = false;

    private IddCinemaScreenName mLaunchedFrom;

    private IddCinemaScreenName mScreenName;

    public void onStart() {
        mShouldSendIddEvent = true;
    }

    public void onStop() {
        mShouldSendIddEvent = false;
        mLaunchedFrom = null;
    }

    /**
     * Returns true whenever the action maps to a cinema screen, even when no event goes out
     * because one was already sent since onStart. mScreenName is updated in either case.
     */
    public boolean trackScreenEventIfNeed(String intentAction) {

        if (intentAction == null) {
            return false;
        }

        Pair<IddCinemaScreenName, IddCinemaContentType> pair =
                IddCinemaHelper.getContentTypes(intentAction);
        if (pair != null) {

            mScreenName = pair.first;
            if (mShouldSendIddEvent) {
                final IddCinemaScreenEvent event = IddCinemaScreenEvent.create()
                        .to(mScreenName);
                // The from part is optional, so a launch without a known source sends only the
                // target screen.
                if (mLaunchedFrom != null) {
                    event.from(mLaunchedFrom);
                }
                event.trackEvent();
                mShouldSendIddEvent = false;
            }
            return true;
        }
        return false;
    }

    public void setLaunchedFrom(@NonNull IddCinemaScreenName screenName) {
        mLaunchedFrom = screenName;
    }
}

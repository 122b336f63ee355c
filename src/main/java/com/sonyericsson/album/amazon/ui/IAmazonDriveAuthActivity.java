package com.sonyericsson.album.amazon.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The activity supporting the Amazon Drive authentication process shall implement this interface.
 */
public interface IAmazonDriveAuthActivity {

    /**
     * The Amazon Drive account authentication process was started.
     * Another Activity may be launched during this process.
     */
    void startLogin();

    /**
     * The Amazon Drive account authentication process was cancelled.
     * Another Activity is no more launched during this process.
     */
    void cancelLogin();

    /**
     * Check to see if there is already another AmazonDriveAuthActivityDelegate.
     *
     * @return AmazonDriveAuthActivityDelegate or Null
     */
    @Nullable AmazonDriveAuthActivityDelegate getAmazonDriveAuthActivityDelegate();

    /**
     * After the authentication process was completed,
     * another Activity launched through {@link IAmazonDriveAuthActivity#startLogin startLogin}
     * should use this method to start a new Activity.
     *
     * @param intent The intent that was used for launching the Activity.
     */
    void startActivityWithLogin(@NonNull Intent intent);
}

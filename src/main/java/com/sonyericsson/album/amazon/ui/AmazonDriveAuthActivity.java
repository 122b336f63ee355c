/*
 * Hosts the Amazon Drive login flow by forwarding every lifecycle step and every login request to
 * an AmazonDriveAuthActivityDelegate built with this activity.
 */
package com.sonyericsson.album.amazon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity for Amazon login.<br>
 * This class is an implementation of {@link IAmazonDriveAuthActivity} and {@link AmazonDriveAuthActivityDelegate.OnAmazonDriveAuthListener}.
 */
public class AmazonDriveAuthActivity extends AppCompatActivity implements IAmazonDriveAuthActivity, AmazonDriveAuthActivityDelegate.OnAmazonDriveAuthListener {

    /**
     * Created at field initialization, so it exists before onCreate forwards to it; it keeps this
     * activity for starting the login service and showing dialogs.
     */
    private final AmazonDriveAuthActivityDelegate mDelegate = new AmazonDriveAuthActivityDelegate(this);

    @Override
    public void cancelLogin() {
        mDelegate.cancelLogin();
    }

    @Override
    public AmazonDriveAuthActivityDelegate getAmazonDriveAuthActivityDelegate() {
        return mDelegate;
    }

    @Override
    public void onAuthorized(Intent intent) {

    }

    @Override
    public void onClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate.onCreate(savedInstanceState);
        // The listener is attached only after the delegate has restored its state and registered
        // its receiver, and it is detached in onDestroy before the receiver is unregistered.
        mDelegate.setListener(this);
    }

    @Override
    protected void onDestroy() {
        mDelegate.setListener(null);
        mDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onFailed(int errorCode) {

    }

    @Override
    protected void onPause() {
        mDelegate.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after super.onResume, as the delegate requires, and re-arms the login timeout
        // and shows any error that was deferred while paused.
        mDelegate.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void startActivityWithLogin(@NonNull Intent intent) {
        mDelegate.startActivityWithLogin(intent);
    }

    @Override
    public void startLogin() {
        mDelegate.startLogin();
    }
}

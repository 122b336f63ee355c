/*
 * Keeps a fragment bound to VideoCombineService between onStart and onStop, and opens
 * ClipCombineActivity for result with REQUEST_COMBINE_CLIP, either to start a combine or to show
 * one already running. onAttach must run before onStart, because binding, unbinding and intent
 * building all use the stored context, which onDetach clears.
 */
package com.velnenor.album.cinema.ui.project;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;

import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.VideoCombineService;

class ClipCombineDelegate implements ServiceConnection {

    public static final int REQUEST_COMBINE_CLIP = 1000;

    private final Fragment mFragment;
    private Context mContext;

    private IVideoCombineService mService;

    public ClipCombineDelegate(@NonNull Fragment fragment) {
        mFragment = fragment;
    }

    public void onAttach(Context context) {
        mContext = context;
    }

    public void onStart() {
        Intent intent = new Intent(mContext, VideoCombineService.class);
        // Each bind here leads to onServiceConnected, so coming back to the fragment while a
        // combine runs reopens the progress screen.
        mContext.bindService(intent, this,
                Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    public void onStop() {
        mContext.unbindService(this);
    }

    public void onDetach() {
        mContext = null;
    }

    public void startCombineAction(String projectKey, Bundle format, String[] videoUris) {
        // Starts a new combine; ClipCombineActivity checks the service again and starts only when
        // no combine is running.
        mFragment.startActivityForResult(
                ClipCombineActivity.getCombineClipsActionIntent(
                        mContext, projectKey, format, videoUris, getPendingIntent()),
                REQUEST_COMBINE_CLIP);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = (IVideoCombineService) service;
        if (isCombiningCombineService()) {
            mFragment.startActivityForResult(
                    ClipCombineActivity.getShowProgressActionIntent(
                            mContext, getPendingIntent()),
                    REQUEST_COMBINE_CLIP);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private boolean isCombiningCombineService() {
        try {
            return mService.isCombining();
        } catch (RemoteException e) {
            // A RemoteException counts as not combining, so no progress screen is opened.
            return false;
        }
    }

    private PendingIntent getPendingIntent() {
        // The pending intent rebuilds the host activity with its parent stack; the fixed request
        // code with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and replace its
        // extras.
        return TaskStackBuilder.create(mContext)
                .addNextIntentWithParentStack(mFragment.getActivity().getIntent())
                .getPendingIntent(651, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

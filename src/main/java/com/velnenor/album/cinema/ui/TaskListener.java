/*
 * Callback that both top-item tasks use to deliver a possibly null result.
 */
package com.velnenor.album.cinema.ui;

interface TaskListener {

    void onSuccess(TopItem result);

}

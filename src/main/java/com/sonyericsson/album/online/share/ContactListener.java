package com.sonyericsson.album.online.share;

import java.util.List;

/**
 * An interface for when onGetContactDataCompleted is completed.
 */
interface ContactListener {
    /**
     * Callback for when onGetContactDataCompleted is completed. Will give a list of contact results.
     * @param contactResults a list of contact results.
     */
    void onGetContactDataCompleted(List<RecipientsFragment.ContactResultData> contactResults);
}

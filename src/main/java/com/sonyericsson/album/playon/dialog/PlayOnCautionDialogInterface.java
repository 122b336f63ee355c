package com.sonyericsson.album.playon.dialog;

import android.app.Activity;
import android.support.annotation.StyleRes;

/**
 * カスタムダイアログを表示するためのインターフェース.
 */

public interface PlayOnCautionDialogInterface {

    /**
     * Tag string identifying the caution dialog fragment. Keep it stable, because a lookup by a
     * different string finds no dialog.
     */
    String FRAGMENT_TAG = "PlayOnCautionDialogFragment";

    /**
     * コンテンツ種別.
     */
    enum VideoContentType {
        /**
         * Content kinds that trigger the caution. Content that is both 4K and HDR has its own
         * value rather than being expressed as two values.
         */
        VIDEO_4K,
        VIDEO_HDR,
        VIDEO_4KHDR
    }

    /**
     * PlayOn警告ダイアログのリスナー.
     */
    interface PlayOnCautionDialogListener {
        /**
         * ダイアログが表示停止された時.
         */
        void onDismissed();
    }

    /**
     * 送信警告ダイアログ表示.
     * @param activity Activity.
     * @param contentType コンテンツ種別.
     * @param listener リスナー.
     */
    void showCastCautionDialog(Activity activity,
                               VideoContentType contentType,
                               PlayOnCautionDialogListener listener);

    /**
     * 送信警告ダイアログ表示.
     * @param activity Activity.
     * @param contentType コンテンツ種別.
     * @param listener リスナー.
     * @param styleRes テーマ.
     */
    void showCastCautionDialog(Activity activity,
                               VideoContentType contentType,
                               PlayOnCautionDialogListener listener,
                               @StyleRes int styleRes);
}

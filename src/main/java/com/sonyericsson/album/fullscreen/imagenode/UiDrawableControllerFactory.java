/*
 * Builds a text drawable controller with a caption for predictive-capture items, and returns null
 * for any other item. The caption depends on whether the count is a cover: a cover gets a fixed
 * string and an icon, and other images get a string followed by total minus count.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.fullscreen.multiimage.TextDrawablePositionSetter;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.PdcUtil;

import java.util.Locale;

/**
 * Factory for UiDrawableCOntroller.
 */
class UiDrawableControllerFactory {

    UiDrawableControllerFactory() {
        //do nothing
    }

    UiDrawableController createPdcTextDrawableController(
            DefaultStuff stuff,
            AlbumItem albumItem,
            int count,
            int total,
            int texW,
            int texH,
            TextDrawablePositionSetter positionSetter) {
        // Callers must handle a null controller, since any URI that is not a predictive-capture
        // URI ends here.
        if (!PdcFileNameUtil.isPredictiveCaptureUri(albumItem.getFileUri())) {
            return null;
        }

        String text = makePdcCaption(stuff.mAndroidContext, count, total);
        int iconId = PdcUtil.isCover(count) ? R.drawable.icn_shutter_timing : -1;
        return new TextUiDrawableController(stuff, positionSetter, text, iconId, texW, texH);
    }

    public String makePdcCaption(Context context, int count, int total) {
        if (PdcUtil.isCover(count)) {
            return makePdcCoverCaption(context);
        } else {
            return makePdcImageCaption(context, count, total);
        }
    }

    private String makePdcCoverCaption(Context context) {
        return context.getString(R.string.album_indicator_shutter_timing_txt);
    }

    private String makePdcImageCaption(Context context, int count, int total) {
        // The number is formatted with the default locale, so its digits follow that locale; count
        // 2 and total 5 append a space and then 3.
        return context.getString(R.string.album_strings_predicted_feedback_txt)
                + " " + String.format(Locale.getDefault(), "%d", total - count);
    }
}

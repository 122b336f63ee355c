package com.sonyericsson.album.amazon.notice;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * This class implements the onUrlClickListener which is triggered when user removes his finger from screen,
 * after touching the urls in the text. In this app, the urls that we want the user to be able to click are
 * usually launched in external and installed app, so each url have its unique set of intent and this class will
 * be defining different actions when each url is clicked.
 */
public class AmazonLinkMovementMethod extends LinkMovementMethod {

    /**
     * This interface is triggered when Amazon Notice Card detects that a URL has been clicked,
     * it will then trigger the onUrlClick() method so that the activity can redirect the user to a different
     * screen or app.
     */
    public interface OnUrlClickListener {
        /**
         * This method is triggered when a URL is clicked in AmazonNoticeCard.
         * @param widget The TextView
         * @param uri The URI that is clicked.
         */
        void onUrlClick(TextView widget, Uri uri);
    }

    /**
     * When null, URL spans fall back to their own onClick instead of being routed here.
     */
    OnUrlClickListener listener = null;

    /**
     * Sets the event detector for the url click.
     * @param listener The listener to be notified when a url is clicked.
     */
    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only down and up are handled here. Moves, cancels and other actions go straight to the
        // superclass.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point to layout coordinates: remove padding, then add scroll.
            // Example: y 120, top padding 20, scrollY 300 gives layout y 400.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at the offset returns the spans covering that character. If several
            // overlap, only the first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // Down only highlights the link; the click fires on up.
                if (action == MotionEvent.ACTION_UP) {
                    //When it is url, we need special case to trigger the click event.
                    if (link[0] instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(((URLSpan) link[0]).getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Consumed so the superclass does not handle the same link again.
                return true;
            } else {
                //We are resetting the selection state if click isn't on an url.
                Selection.removeSelection(buffer);
            }
        }

        // Also reached after a touch outside any link has cleared the selection.
        return super.onTouchEvent(widget, buffer, event);
    }
}

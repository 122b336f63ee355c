/*
 * Adjusts the layout of a welcome screen to orientation and screen size from layout-change
 * listeners. setupBackground resizes or shifts a background image each time the header is laid
 * out. adjustBoxLayoutPosition, in landscape only, moves each box and sets its vertical margins
 * from the system bar heights, with one rule for phones and another for other devices.
 */
package com.sonyericsson.album.online.playmemories.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.DeviceType;

import java.util.List;

class WelcomeScreenUtils {

    /**
     * Sizes the background to a target height on every layout change of the header; the ImageView
     * must already hold a drawable and sit in a FrameLayout.
     */
    static void setupBackground(final Context context, View headerLayout,
            final ImageView background, final WindowManager windowManager) {
        headerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {

                int backgroundTargetHeight;

                if (context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait the target is the header's bottom edge within its parent.
                    backgroundTargetHeight = bottom;
                } else {
                    // In landscape the target is the full physical display height, system bars
                    // included, since getRealSize is used.
                    Display display = windowManager.getDefaultDisplay();
                    Point point = new Point();
                    display.getRealSize(point);
                    backgroundTargetHeight = point.y;
                }

                int backgroundDefaultWidth = background.getDrawable().getIntrinsicWidth();
                int backgroundDefaultHeight = background.getDrawable().getIntrinsicHeight();
                // Example: a 1000x800 drawable with a 600 target gives scale 0.75.
                float scale = (float) backgroundTargetHeight / backgroundDefaultHeight;

                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) background.getLayoutParams();
                // Shrinking keeps the aspect ratio: for scale 0.75 the size becomes 750x600.
                if (scale < 1.0f) {
                    layoutParams.height = backgroundTargetHeight;
                    layoutParams.width = (int) (backgroundDefaultWidth * scale);
                } else {
                    layoutParams.width = backgroundDefaultWidth;
                    layoutParams.height = backgroundDefaultHeight;
                    // Otherwise the image keeps its natural size and is pushed down so its bottom
                    // meets the target; a target of 1000 with height 800 gives a top margin of
                    // 200.
                    layoutParams.topMargin = backgroundTargetHeight - backgroundDefaultHeight;
                }
                background.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * The context must be an Activity, because it is cast to one to read the bar heights.
     */
    static void adjustBoxLayoutPosition(final Context context, List<View> boxes) {
        // Orientation is checked once, at call time; in portrait no listener is added.
        if (context.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_PORTRAIT) {
            for (View view : boxes) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int verticalAdjustValue;
                        if (DeviceType.fromConfiguration(context.getResources().getConfiguration())
                                .equals(DeviceType.PHONE)) {
                            // On phones a box moves down by half the status bar height and left by
                            // half the landscape navigation bar height; with 24 and 48 that is 12
                            // down and 24 left.
                            verticalAdjustValue = BarUtils.getStatusBarHeight((Activity) context) / 2;
                            view.setX(left - BarUtils.getNavigationbarHeightLandscape((Activity) context) / 2.0f);
                            view.setY(top + verticalAdjustValue);
                        } else {
                            // On other devices a box moves up by half the gap between the
                            // navigation and status bar heights; 48 and 24 give 12.
                            verticalAdjustValue = (int) ((BarUtils.getNavigationbarHeightLandscape((Activity) context) -
                                    BarUtils.getStatusBarHeight((Activity) context)) / 2.0f);
                            view.setY(top - verticalAdjustValue);
                        }
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                        // The same value becomes the top and bottom margin, replacing any left and
                        // right margins with zero.
                        marginLayoutParams.setMargins(0, verticalAdjustValue, 0,
                                verticalAdjustValue);
                        view.setLayoutParams(marginLayoutParams);
                    }
                });
            }
        }
    }
}

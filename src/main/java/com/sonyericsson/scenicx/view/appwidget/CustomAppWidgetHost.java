/*
 * Wraps the platform widget host so that each lifecycle call it overrides, from creating views and
 * provider changes to listening, allocating or deleting widget ids and deleting the host, writes a
 * debug log line under TAG and otherwise defers to the superclass. onCreateView is the one
 * override that changes behavior: it builds a CustomAppWidgetHostView for every widget instead of
 * the default view class.
 */
package com.sonyericsson.scenicx.view.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;

/**
 * A custom implementation of {@link AppWidgetHost}.
 */
public class CustomAppWidgetHost extends AppWidgetHost {

    public static final String TAG = "CustomAppWidgetHost";

    /**
     * The hostId goes unchanged to AppWidgetHost, which uses it to tell this host's widget ids
     * apart from those of other hosts.
     */
    public CustomAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * Every hosted widget gets a CustomAppWidgetHostView, which offers the update listener. The
     * log line reads appWidget.provider only when appWidget is not null.
     */
    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        Log.d(TAG, "onCreateView. appWidgetId = " + appWidgetId + ", "
                + "appWidget = " + (appWidget != null ? appWidget.provider.toShortString() : null));
        AppWidgetHostView view = new CustomAppWidgetHostView(context);
        // Binding the id and provider info here means the returned view already knows its widget,
        // and this call runs through the logging override in CustomAppWidgetHostView.
        view.setAppWidget(appWidgetId, appWidget);
        return view;
    }

    @Override
    protected void onProviderChanged(int appWidgetId, AppWidgetProviderInfo appWidget) {
        // appWidget is null when the provider was removed; the log runs before super.
        Log.d(TAG, "onProviderChanged. appWidgetId = " + appWidgetId + ", "
                + "appWidget = " + (appWidget != null ? appWidget.provider.toShortString() : null));
        super.onProviderChanged(appWidgetId, appWidget);
    }

    @Override
    public void startListening() {
        Log.d(TAG, "startListening");
        super.startListening();
    }

    @Override
    public void stopListening() {
        Log.d(TAG, "stopListening");
        super.stopListening();
    }

    @Override
    public int allocateAppWidgetId() {
        // The log comes after super so that it can show the id that was just handed out.
        int appWidgetId = super.allocateAppWidgetId();
        Log.d(TAG, "allocateAppWidgetId = " + appWidgetId);
        return appWidgetId;
    }

    @Override
    public void deleteAppWidgetId(int appWidgetId) {
        Log.d(TAG, "deleteAppWidgetId. appWidgetId = " + appWidgetId);
        super.deleteAppWidgetId(appWidgetId);
    }

    @Override
    public void deleteHost() {
        Log.d(TAG, "deleteHost");
        super.deleteHost();
    }

}

package com.sonyericsson.album.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.DashboardItemFactory;
import com.sonyericsson.album.dashboard.plugins.DashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.PluginListener;
import com.sonyericsson.album.dashboard.plugins.dynamical.DlnaDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.dynamical.FaceDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.dynamical.LocalDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.dynamical.SocialDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.extension.ExtensionDashboardPlugin;
import com.sonyericsson.album.dashboard.plugins.statical.StaticalDashboardPlugin;
import com.sonyericsson.album.dashboard.provider.Dashboard;
import com.sonyericsson.album.face.FaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The class handles all the plugins and does the syncing of the db.
 *
 */
public class DashboardSyncManager implements PluginListener {

    private Context mContext;
    private final List<DashboardPlugin> mPlugins = new ArrayList<DashboardPlugin>();
    private final ExecutorService mExecutor;

    /**
     * Columns read by name in createOrUpdate; a column left out here would make getColumnIndex
     * return -1.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "type_child_id",
            "type_child_name",
            "title",
            "type",
            "file_uri",
            "file_date",
            "file_mime_type",
            "file_rotation",
            "sub_title",
            "icon_uri",
            "sync_time_stamp",
            "enabled"
    };

    /**
     * Creates a new DashboardSyncManager.
     * @param context The context is used within the plugins.
     */
    public DashboardSyncManager(Context context) {
        //all plugins goes here
        mPlugins.add(new LocalDashboardPlugin());
        // The plugins are synced in this order during a full sync.
        mPlugins.add(new StaticalDashboardPlugin());
        mPlugins.add(new SocialDashboardPlugin());
        // When face recognition is not installed, the face type is absent from the NOT IN list, so
        // deleteUnavailablePlugins removes its rows.
        if (FaceUtils.isFaceRecognitionInstalled(context)) {
            mPlugins.add(new FaceDashboardPlugin());
        }
        mPlugins.add(new DlnaDashboardPlugin());
        mPlugins.add(new ExtensionDashboardPlugin());
        // One worker thread runs every sync in submission order, so createOrUpdate calls never
        // overlap.
        mExecutor = Executors.newSingleThreadExecutor(new MinPrioThreadFactory());

        mContext = context;
        for (DashboardPlugin plugin : mPlugins) {
            plugin.initForContentChange(mContext);
            plugin.setPluginListener(this);
        }
    }

    /**
     * Forcing a full sync of all plugins, even those with provider specific syncers on their own.
     */
    public void startFullPluginSync() {
        mExecutor.submit(new DashboardPluginSyncRunnable(true));
    }

    /**
     * Running syncs only on non provider plugins.
     */
    public void startNonProviderPluginSync() {
        mExecutor.submit(new DashboardPluginSyncRunnable(false));
    }

    /**
     * Will delete all plugin rows that does not exist anymore. For example plugins that has been
     * deleted or moved.
     * @param context The caller context
     */
    private void deleteUnavailablePlugins(Context context) {
        // Removes rows whose type matches none of the current plugins.
        ContentResolver cr = context.getContentResolver();
        cr.delete(Dashboard.CONTENT_URI, getPluginTypeSelectionNotIn(), null);
    }

    /**
     * Returns a string containing the where statement with all existing plugin types from the
     * plugin list as "not in".
     * @return The where statement to be used within a delete call
     */
    private String getPluginTypeSelectionNotIn() {
        // Types are appended unquoted, e.g. types 1, 4, 7 give "type NOT IN (1, 4, 7)"; an empty
        // plugin list gives an empty string.
        StringBuilder sBuilder = new StringBuilder();
        int nrOfIds = mPlugins != null ? mPlugins.size() : 0;
        if (nrOfIds > 0) {
            sBuilder.append("type");
            sBuilder.append(" NOT IN ");
            sBuilder.append("(");
            for (int i = 0; i < nrOfIds; i++) {
                sBuilder.append(i > 0 ? ", " : "");
                sBuilder.append(mPlugins.get(i).getDashboardType());
            }
            sBuilder.append(")");
        }

        return sBuilder.toString();
    }

    /**
     * Creates a select statement including all items with type "Type" "NOT IN". Example of where
     * result: type = ? AND type_child_name NOT IN ('type_child_name_value 1', 'type_child_name_value 2')
     * "?" mean value of "Type" in calling function.
     *
     * @param items Array of all items items which should be not in db already
     * @return Valid sqlite selection statement.
     */
    private static String getItemsSelectionNotIn(AbstractDashboardItem[] items) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("type");
        sBuilder.append(" = ? ");
        // With null or no items, only "type = ? " remains, so the delete removes every row of that
        // type.
        int nrOfIds = items != null ? items.length : 0;
        if (nrOfIds > 0) {
            sBuilder.append("AND ");
            sBuilder.append("type_child_name");
            sBuilder.append(" NOT IN ");
            sBuilder.append("(");
            for (int i = 0; i < nrOfIds; i++) {
                sBuilder.append(i > 0 ? ", " : "");
                // Names are escaped as SQL literals, e.g. a and b give "type = ? AND
                // type_child_name NOT IN ('a', 'b')"; a null name becomes 'null'.
                sBuilder.append(DatabaseUtils.sqlEscapeString(
                        String.valueOf(items[i].getDashboardTypeChildName())));
            }
            sBuilder.append(")");
        }

        return sBuilder.toString();
    }

    /**
     * Delete all items with the same type as the plugin which is not in the items array.
     *
     * @param items The new items.
     * @param context The caller context
     * @param type The type which is defined in the plugins.
     */
    private void deleteItemsNotIn(AbstractDashboardItem[] items, Context context, int type) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(Dashboard.CONTENT_URI,
                getItemsSelectionNotIn(items),
                new String[] {String.valueOf(type)});
    }

    /**
     * Will delete old and add new items, this method will only compare the type child name to see
     * if the row is the same as before.
     *
     * @param items All the new items to be added to database.
     * @param context The callers context
     * @param type The type id which will be used everywhere
     */
    private void createOrUpdate(AbstractDashboardItem[] items, Context context, int type) {
        ContentResolver cr = context.getContentResolver();
        // Rows whose names are no longer among the items are deleted first; with null or no items,
        // all rows of the type go and nothing is inserted.
        deleteItemsNotIn(items, context, type);
        if (items != null && items.length > 0) {
            Cursor cursor = cr.query(Dashboard.CONTENT_URI,
                    PROJECTION,
                    "type= ?",
                    new String[] {String.valueOf(type)},
                    null);
            try {
                // A null or empty cursor takes the bulk insert path below.
                if (cursorHaveCountOverZero(cursor)) {
                    boolean foundElement = false;
                    int itemNbr = 0;
                    // Rows are matched to items by type_child_name only. If several rows share a
                    // name, only the first one is compared and updated.
                    while (itemNbr < items.length) {
                        foundElement = false;
                        String typeChildName = null;
                        while (cursor.moveToNext()) {
                            typeChildName = cursor.getString(cursor
                                    .getColumnIndex("type_child_name"));
                            if (typeChildName != null
                                    && typeChildName.equals(items[itemNbr]
                                            .getDashboardTypeChildName())) {
                                foundElement = true;
                                break;
                            }
                        }

                        // We know that there is a row, update it if needed.
                        if (foundElement) {
                            String dashTitle = cursor.getString(cursor
                                    .getColumnIndex("title"));
                            int dashType = cursor.getInt(cursor.getColumnIndex("type"));
                            // The row is rebuilt as an item so softEquals compares like with like.
                            // If the factory returns null, the row is left as it is, with no
                            // update and no insert.
                            AbstractDashboardItem dbItem =
                                    DashboardItemFactory.create(dashTitle, dashType, typeChildName,
                                            context);
                            if (dbItem != null) {
                                dbItem.setDashboardSubTitle(cursor.getString(cursor
                                        .getColumnIndex("sub_title")));
                                dbItem.setFileUri(cursor.getString(cursor
                                        .getColumnIndex("file_uri")));
                                dbItem.setFileRotation(cursor.getInt(cursor
                                        .getColumnIndex("file_rotation")));
                                dbItem.setFileDate(cursor.getInt(cursor
                                        .getColumnIndex("file_date")));
                                dbItem.setFileMimeType(cursor.getString(cursor
                                        .getColumnIndex("file_mime_type")));
                                dbItem.setDashboardIconUri(cursor.getString(cursor
                                        .getColumnIndex("icon_uri")));
                                dbItem.setDashboardTypeChildId(cursor.getInt(cursor
                                        .getColumnIndex("type_child_id")));
                                dbItem.setEnabled(cursor.getInt(cursor
                                        .getColumnIndex("enabled")));

                                // Writes only when the stored row differs, keyed by its _id.
                                if (!items[itemNbr].softEquals(dbItem)) {
                                    int dbDashId = cursor.getInt(cursor
                                            .getColumnIndex("_id"));
                                    cr.update(Dashboard.CONTENT_URI,
                                            items[itemNbr].getContentValuesForUpdate(),
                                            "_id= ?",
                                            new String[] {String.valueOf(dbDashId)});
                                }
                            }
                        } else {
                            //add
                            cr.insert(Dashboard.CONTENT_URI,
                                    items[itemNbr].getContentValuesForCreate());
                        }
                        itemNbr++;
                        // Rewinds so the next item scans from the first row; without this, rows
                        // before the last match would be skipped.
                        cursor.moveToPosition(-1);
                    }
                } else {
                    //adding all new
                    ContentValues[] vals = new ContentValues[items.length];
                    for (int i = 0; i < vals.length; i++) {
                        vals[i] = items[i].getContentValuesForCreate();
                    }
                    cr.bulkInsert(Dashboard.CONTENT_URI, vals);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private static boolean cursorHaveCountOverZero(final Cursor cursor) {
        // A null cursor counts as empty.
        return cursor != null && cursor.getCount() > 0;
    }

    /**
     * Clear all data and destroy the manager.
     */
    public void destroy() {
        for (DashboardPlugin plugin : mPlugins) {
            plugin.setPluginListener(null);
            plugin.destroy();
        }
        // Tasks still queued on the executor see the null context and do nothing.
        mContext = null;
        mExecutor.shutdown();
    }

    @Override
    public void onPluginNeedsSync(final DashboardPlugin plugin) {
        Runnable pluginRunnable = new Runnable() {
            @Override
            public void run() {
                // Syncs only this plugin's type, without removing rows of unavailable plugins.
                Context context = mContext;
                if (context != null) {
                    AbstractDashboardItem[] items =
                            plugin.sync(context);
                    createOrUpdate(items, context,
                            plugin.getDashboardType());
                }
            }
        };
        mExecutor.submit(pluginRunnable);
    }

    private static final class MinPrioThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Lowest priority so background syncing yields to other threads.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }

    }

    class DashboardPluginSyncRunnable implements Runnable {

        private boolean mFullSync;

        /**
         * Creates a new sync runnable.
         * @param fullSync True if sync should be done on full plugins, otherwise only non
         * provider plugins.
         */
        public DashboardPluginSyncRunnable(boolean fullSync) {
            mFullSync = fullSync;
        }

        @Override
        public void run() {
            // The local copy keeps one context for the whole pass, even if destroy clears the
            // field meanwhile.
            Context context = mContext;
            if (context != null) {
                deleteUnavailablePlugins(context);
                try {
                    for (DashboardPlugin plugin : mPlugins) {
                        // Plugins that observe URIs are skipped unless a full sync was requested.
                        if (mFullSync || !plugin.hasUrisToObserve()) {
                            DashboardSyncManager.this.createOrUpdate(plugin.sync(context),
                                    context, plugin.getDashboardType());
                        }
                    }
                } catch (Exception e) { //Prevent crash
                    Log.e("Album", "Error during sync", e);
                }
            }
        }
    }

}

/*
 * Mirrors a content provider table of media renderer devices into a DlnaDevice list and reports it
 * to a ScanResultCallback, doing every query on its own HandlerThread. setup starts that thread
 * and posts MSG_SETUP, which stores the callback, registers a ContentObserver on the table and
 * posts MSG_SETUP_DMR_CURSOR to build and report the first list. Table changes and updateDmrList
 * post MSG_UPDATE_DMR_LIST, which rebuilds the list, drops devices whose capabilities turned to -1
 * and reports only on a difference. teardown posts MSG_TEARDOWN to unregister, close the cursor
 * and quit the looper; mHandlerLock guards the thread and handler fields.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.somcmediarouter.provider.dlna.dmr.DmrDevicesCompat;
import com.velnenor.somcmediarouter.provider.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DlnaScanner {

    private static final String TAG = DlnaScanner.class.getSimpleName();

    /**
     * Message codes for DlnaScannerHandler; MSG_SETUP carries the callback in Message.obj, and the
     * other codes carry nothing.
     */
    private static final int MSG_SETUP = 1;
    private static final int MSG_SETUP_DMR_CURSOR = 2;
    private static final int MSG_UPDATE_DMR_LIST = 3;
    private static final int MSG_TEARDOWN = 4;

    /**
     * Table URI that is both queried and observed, resolved once when the scanner is built;
     * setupDmrCursor skips the query when it is null.
     */
    private Uri mDmrTableUri = DmrDevicesCompat.Factory.getUri();
    private Context mContext = null;
    private HandlerThread mScannerThread = null;
    /**
     * Handler on mScannerThread's looper. It is null before setup, after teardown is handled, or
     * when the thread gave no looper, and in those cases sendMessage drops every message.
     */
    private DlnaScannerHandler mScanner = null;
    /**
     * Set from the MSG_SETUP message on the scanner thread, and every report to it also runs on
     * that thread.
     */
    private ScanResultCallback mCallback = null;
    private Object mHandlerLock = new Object();
    /**
     * This list object itself is what the callback receives, so each rebuild clears and refills
     * this same instance rather than replacing it.
     */
    private List<DlnaDevice> mDmrDevices = new ArrayList<DlnaDevice>();
    /**
     * Cursor from the last query, kept open until the next rebuild or teardown closes it.
     */
    private Cursor mCursor = null;
    private final static int CATEGORY_BASE = 1;
    /**
     * Capability bits: image is 1, audio is 1 << 1 = 2 and video is 1 << 2 = 4; getCategory reads
     * only the audio and video bits, through the mask 0x6.
     */
    public static final int BIT_VIDEO_CAPABILITY = 1 << (CATEGORY_BASE + 1);
    public static final int BIT_AUDIO_CAPABILITY = 1 << CATEGORY_BASE;
    public static final int BIT_IMAGE_CAPABILITY = 1;

    /**
     * Built with new Handler(), so onChange runs on the looper of the thread that constructs the
     * scanner, and that thread must have one; it only forwards the work to the scanner thread.
     */
    private ContentObserver mDmrContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "ContentObserver:onChange");
            }
            super.onChange(selfChange);
            // Dropped by sendMessage if teardown has already been handled.
            sendMessage(MSG_UPDATE_DMR_LIST);
        }
    };

    /**
     * Category type of DMR.
     */
    public enum CategoryCode {
        /**
         * The number given to each constant is what getCode returns; fromCode does not look it up.
         */
        CATEGORY_TV(2),
        CATEGORY_SPEAKER(4),
        CATEGORY_UNKNOWN(1);

        private int mCode = 0;

        /**
         * Constructor.
         * @param code Category code.
         */
        CategoryCode(int code) {
            mCode = code;
        }

        /**
         * Retrieves a category code from the category itself.
         * @return Category code.
         */
        public int getCode() {
            return mCode;
        }

        /**
         * Retrieves a category by its position in the declared order.
         * @param code Index of the category.
         * @return Category at the index, or CATEGORY_UNKNOWN if out of range.
         */
        public static CategoryCode fromCode(int code) {
            CategoryCode category;
            try {
                // values() holds TV, SPEAKER and UNKNOWN in that order, so fromCode(1) gives
                // CATEGORY_SPEAKER (whose getCode is 4) and fromCode(2) gives CATEGORY_UNKNOWN. A
                // negative or larger index throws ArrayIndexOutOfBoundsException, which is caught
                // below.
                category = CategoryCode.values()[code];
            } catch (Exception e) {
                category = CategoryCode.CATEGORY_UNKNOWN;
            }
            return category;
        }

        /**
         * Retrieves a category from name.
         * @param name Name of category.
         * @return Category from name.
         */
        public static CategoryCode fromName(String name) {
            CategoryCode category;
            try {
                // valueOf needs the exact constant name, such as "CATEGORY_TV". An unknown name
                // throws IllegalArgumentException and null throws NullPointerException, and both
                // map to CATEGORY_UNKNOWN.
                category = valueOf(name);
            } catch (Exception e) {
                category = CategoryCode.CATEGORY_UNKNOWN;
            }
            return category;
        }
    }

    public DlnaScanner(Context context) {
        mContext = context;
    }

    /**
     * Only the first call, or the first call after a handled teardown, creates the thread and uses
     * callback. While the scanner is running, later calls ignore their callback and just request a
     * list refresh.
     */
    public void setup(ScanResultCallback callback) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setup");
        }

        synchronized (mHandlerLock) {
            if (null == mScannerThread) {
                mScannerThread = new HandlerThread(getClass().getSimpleName());
                mScannerThread.start();
                // getLooper blocks until the new thread has prepared its looper and returns null
                // if the thread is not alive. In that case mScanner stays null and the MSG_SETUP
                // below is dropped.
                Looper looper = mScannerThread.getLooper();
                if (looper != null) {
                    mScanner = new DlnaScannerHandler(looper);
                }
                // sendMessage takes mHandlerLock again, which works because Java monitors are
                // reentrant for the thread that holds them.
                sendMessage(MSG_SETUP, callback);
            } else {
                sendMessage(MSG_UPDATE_DMR_LIST);
            }
        }
    }

    /**
     * Returns at once. Cleanup runs on the scanner thread after any messages already queued, and
     * until it does, sendMessage keeps posting and setup still sees a running thread.
     */
    public void teardown() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "teardown");
        }
        sendMessage(MSG_TEARDOWN);
    }

    private void startObserver() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "startObserver");
        }
        // notifyForDescendants is false, so only changes reported for this exact URI reach the
        // observer. Registering before the first query means a change that lands during that query
        // still posts a later refresh.
        mContext.getContentResolver().registerContentObserver(mDmrTableUri, false,
                mDmrContentObserver);
        sendMessage(MSG_SETUP_DMR_CURSOR);
    }

    private void stopObserver() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "endObserver");
        }
        // Called only from MSG_TEARDOWN on the scanner thread.
        mContext.getContentResolver().unregisterContentObserver(mDmrContentObserver);
    }

    private void setupDmrCursor() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "setupDmrCursor");
        }
        // Queries only when no cursor is open, so callers must dispose of the old one first, as
        // updateDmrCursor does. query may return null, which createDmrList treats as an empty
        // table.
        if (mContext != null && mCursor == null && mDmrTableUri != null) {
            mCursor = mContext.getContentResolver().query(mDmrTableUri, null, null, null, null);
        }
    }

    private void updateDmrCursor() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "updateDmrCursor");
        }
        // The order matters: closing first clears mCursor, and otherwise setupDmrCursor would keep
        // the stale cursor and skip the new query.
        disposeDmrCursor();
        setupDmrCursor();
    }

    private void disposeDmrCursor() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "disposeDmrCursor");
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Reads the row at the cursor's current position; the caller is the one that moves the cursor.
     */
    private DlnaDevice createDeviceFromDmrCursor(Cursor cursor) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "createDeviceFromDmrCursor");
        }

        int index;
        // getColumnIndex returns -1 for a missing column. Only the volume-control column below is
        // checked for that, so the first four columns must exist in the table.
        index = cursor.getColumnIndex("device_id");
        String udn = cursor.getString(index);

        index = cursor.getColumnIndex("device_name");
        String name = cursor.getString(index);

        index = cursor.getColumnIndex("uri_icon");
        String iconUri = cursor.getString(index);

        index = cursor.getColumnIndex("device_capabilities");
        int capability = cursor.getInt(index);

        index = cursor.getColumnIndex("IsVolumeControlSupported");
        // When the column is absent the value stays 0, and the device then reports no volume
        // control.
        int isSupported = 0;
        if (index != -1) {
            isSupported = cursor.getInt(index);
        }
        // The category is stored as the enum name: capability 2 gives "CATEGORY_SPEAKER" and
        // capability 6 gives "CATEGORY_TV".
        DlnaDevice d = new DlnaDevice.Builder()
                .setDlnaUdn(udn)
                .setName(name)
                .setDlnaIconUri(iconUri)
                .setCapabilities(capability)
                .setSupportCategory(getCategory(capability).name())
                .setDlnaVolumeControlSupported(isSupported)
                .build();

        return d;
    }

    private void sendMessage(int msg) {
        sendMessage(msg, null);
    }

    /**
     * Posts msg with parameter in Message.obj. It silently drops the message when no handler
     * exists, that is, before setup or after MSG_TEARDOWN has cleared the fields under this same
     * lock.
     */
    private void sendMessage(int msg, Object parameter) {
        synchronized (mHandlerLock) {
            if (mScannerThread != null && mScanner != null) {
                Message message = mScanner.obtainMessage(msg);
                message.obj = parameter;
                message.sendToTarget();
            }
        }
    }

    /**
     * Runs every scanner message on mScannerThread's looper, one at a time, which is why the list
     * and cursor fields are used without locking.
     */
    private class DlnaScannerHandler extends Handler {

        public DlnaScannerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SETUP) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleMessage MSG_SETUP");
                }
                mCallback = (ScanResultCallback) msg.obj;
                // startObserver posts MSG_SETUP_DMR_CURSOR, so the first list is built in a later
                // message, after this one returns.
                startObserver();
            } else if (msg.what == MSG_SETUP_DMR_CURSOR) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleMessage MSG_SETUP_DMR_CURSOR");
                }

                createDmrList();
                // The first list is reported whether or not it is empty, with no comparison
                // against an earlier list.
                if (mCallback != null) {
                    mCallback.updateDlnaList(mDmrDevices);
                }
            } else if (msg.what == MSG_UPDATE_DMR_LIST) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleMessage MSG_UPDATE_DMR_LIST");
                }
                handleUpdateDmrList();
            } else if (msg.what == MSG_TEARDOWN) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleMessage MSG_TEARDOWN");
                }

                // The fields are cleared first, under the lock, so that sendMessage calls from
                // other threads stop queuing work for a looper that is about to quit.
                synchronized (mHandlerLock) {
                    mScannerThread = null;
                    mScanner = null;
                }
                stopObserver();
                disposeDmrCursor();
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "handleMessage MSG_TEARDOWN end");
                }
                // Quitting discards any messages still queued, and the thread then ends; a later
                // setup builds a new one.
                getLooper().quit();
            }
        }
    }

    /**
     * old is the list from before the rebuild. A report goes out when a device disappeared or when
     * isEqual finds a difference; otherwise the callback is not called.
     */
    private void notifyDmrListUpdated(List<DlnaDevice> old) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "notifyDmrListUpdated");
        }

        boolean disappeared = removeDisappearedDevices(old, mDmrDevices);

        if (disappeared || !isEqual(old, mDmrDevices)) {
            if (mCallback != null) {
                Log.d(TAG, "updateDlnaList()");
                mCallback.updateDlnaList(mDmrDevices);
            }
        }
    }

    /**
     * Treats the lists as equal when their sizes match and each old device with a udn and an icon
     * URI has a current device with the same udn and icon URI. Names and capabilities are not
     * compared.
     */
    private boolean isEqual(List<DlnaDevice> old, List<DlnaDevice> current) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "isEqual");
        }

        if (old.size() != current.size()) {
            return false;
        }

        for (DlnaDevice oldDevice: old) {
            // Old entries that are null or lack a udn or icon are skipped, so they never make the
            // lists differ. For example, old [A with icon x] against current [A with icon y] gives
            // false, and old [A, B] against current [A, C] also gives false.
            if (oldDevice == null) {
                Log.d(TAG, "oldDevice is null");
                continue;
            }

            String udn = oldDevice.getDlnaUdn();
            String iconUri = oldDevice.getDlnaIconUri();

            if (udn == null || iconUri == null) {
                Log.d(TAG, "oldDevice udn or iconUri is null");
                continue;
            }

            boolean exist = false;
            for (DlnaDevice currentDevice: current) {
                if (udn.equals(currentDevice.getDlnaUdn())
                        && iconUri.equals(currentDevice.getDlnaIconUri())) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether TV list is updated, and remove disappeared TV from current.
     * A device counts as disappeared when its capabilities changed to -1.
     * @param old TV list kept before update.
     * @param current TV list obtained by last scan.
     * @return true if list is updated, false if it is not.
     */
    private boolean removeDisappearedDevices(List<DlnaDevice> old, List<DlnaDevice> current) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "removeDisappearedDevices");
        }

        List<DlnaDevice> temp = new ArrayList<DlnaDevice>();

        boolean listUpdated = false;

        // Example: old has A with capabilities 6, and current has A with -1 and B with 4. A is
        // left out of temp, B is kept, and true is returned. A device with -1 that has no old
        // match is kept.
        for (DlnaDevice currentDevice: current) {
            if (currentDevice == null) {
                continue;
            }
            String udn = currentDevice.getDlnaUdn();
            int capabilities = currentDevice.getCapabilities();
            // Entries with a null udn are not added to temp, so they leave mDmrDevices only when
            // some other device disappeared and the list is replaced.
            if (udn == null) {
                continue;
            }

            boolean disappeared = false;
            for (DlnaDevice oldDevice: old) {
                // Only the first old device with the same udn is compared.
                if (udn.equals(oldDevice.getDlnaUdn())) {
                    if (capabilities != oldDevice.getCapabilities() && capabilities == -1) {
                        disappeared = true;
                        listUpdated = true;
                    }
                    break;
                }
            }

            if (!disappeared) {
                temp.add(currentDevice);
            }
        }

        // current is mDmrDevices itself, and it is replaced only after the loop has finished
        // iterating it.
        if (listUpdated) {
            mDmrDevices.clear();
            mDmrDevices.addAll(temp);
        }

        return listUpdated;
    }

    private void createDmrList() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "createDmrList in");
        }

        // Every rebuild runs a fresh query, so the new cursor starts before its first row and
        // moveToNext below walks all of the rows.
        updateDmrCursor();

        if (mCursor == null) {
            Log.d(TAG, "mCursor == null");
            // A null cursor empties the list, so the next comparison sees every device as gone.
            mDmrDevices.clear();
            return;
        } else {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "initialize DMR List");
            }
            List<DlnaDevice> dmrList = new ArrayList<DlnaDevice>();
            while (mCursor.moveToNext()) {
                DlnaDevice device = createDeviceFromDmrCursor(mCursor);
                dmrList.add(device);
            }

            mDmrDevices.clear();
            mDmrDevices.addAll(dmrList);
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "createDmrList out");
            }
        }
    }

    /**
     * Request to update device list. (Reload device list and remove disappeared devices)
     */
    public void updateDmrList() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "updateDmrList");
        }
        sendMessage(MSG_UPDATE_DMR_LIST);
    }

    private void handleUpdateDmrList() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "updateDmrList");
        }
        // The copy is taken before createDmrList clears mDmrDevices; without it, the comparison
        // would see the same list on both sides.
        List<DlnaDevice> oldList = new ArrayList<DlnaDevice>(mDmrDevices);
        createDmrList();
        notifyDmrListUpdated(oldList);
    }

    /*
     * Returns the category based on the renderers CAPABILITIES field. The category is taken
     * from the mask 0x6: only the audio bit (0x2) set gives CATEGORY_SPEAKER, every other
     * combination gives CATEGORY_TV.
     */
    public CategoryCode getCategory(int capabilities) {
        // Mask away all other bits
        int category = (capabilities & 0x6) >> 1;

        CategoryCode cat;
        // Example: 2 & 6 = 2, shifted to 1, gives SPEAKER. 6 (audio and video) gives 3 and 4 gives
        // 2, both TV. 1 (image only) gives 0 and -1 gives 3, both TV.
        switch (category) {
            case 0x2:
                cat = CategoryCode.CATEGORY_TV;
                break;
            case 0x1:
                cat = CategoryCode.CATEGORY_SPEAKER;
                break;
            default:
                cat = CategoryCode.CATEGORY_TV;
                break;
        }
        Log.d(TAG, "getCategory() capability=" + capabilities + " category=" + cat);
        return cat;
    }

    /**
     * Interface for scan result callback method.
     */
    public interface ScanResultCallback {
        /**
         * Called on the scanner thread with the scanner's own list, which later updates clear and
         * refill.
         */
        void updateDlnaList(final List<DlnaDevice> dmrDevices);
    }

    /**
     * Holds the values read from one table row, and its fields are set only from a Builder.
     */
    public static class DlnaDevice {
        private int mDlnaCapabilities = 0;
        private String mName;
        private String mModel;
        private String mDlnaUdn;
        private Uri mDlnaIconUri;
        private boolean mIsVolumeControlSuppoted = false;
        private String mSupportCategory;

        public DlnaDevice(Builder builder) {
            mDlnaCapabilities = builder.mDlnaCapabilities;
            mName = builder.mName;
            mModel = builder.mModel;
            mDlnaUdn = builder.mDlnaUdn;
            mSupportCategory = builder.mSupportCategory;
            mDlnaIconUri = builder.mDlnaIconUri;
            mIsVolumeControlSuppoted = builder.mIsVolumeControlSuppoted;
         }

        public String getName() {
            return mName;
        }

        public String getSupportCategory() {
            return mSupportCategory;
        }

        public int getCapabilities() {
            return mDlnaCapabilities;
        }

        public String getModel() {
            return mModel;
        }

        public String getDlnaUdn() {
            return mDlnaUdn;
        }

        public String getDlnaIconUri() {
            // The icon is stored as a Uri, so an empty or null icon string from the table comes
            // back as null.
            return mDlnaIconUri != null ? mDlnaIconUri.toString() : null;
        }

        public boolean isDlnaVolumeControlSupported() {
            return mIsVolumeControlSuppoted;
        }

        /**
         * Each setter returns the builder for chaining, and unset fields keep the defaults below.
         */
        static class Builder {
            private int mDlnaCapabilities = 0;
            private String mName;
            private String mModel;
            private String mDlnaUdn;
            private boolean mIsVolumeControlSuppoted = false;
            private String mSupportCategory;
            private Uri mDlnaIconUri;

            public Builder() {
            }

            public Builder setCapabilities(int dlnaCapabilities) {
                mDlnaCapabilities = dlnaCapabilities;
                return this;
            }

            public Builder setName(String name) {
                mName = name;
                return this;
            }

            public Builder setModel(String model) {
                mModel = model;
                return this;
            }

            public Builder setDlnaUdn(String udn) {
                mDlnaUdn = udn;
                return this;
            }

            public Builder setDlnaIconUri(String dlnaIconUri) {
                if (dlnaIconUri != null && !dlnaIconUri.isEmpty()) {
                    mDlnaIconUri = Uri.parse(dlnaIconUri);
                } else {
                    mDlnaIconUri = null;
                }
                return this;
            }

            public Builder setSupportCategory(String category) {
                mSupportCategory = category;
                return this;
            }

            public Builder setDlnaVolumeControlSupported(int isVolumeCtrlSupported) {
                // Only the value 1 turns support on; any other value leaves the current setting
                // unchanged instead of clearing it.
                if (isVolumeCtrlSupported == 1) {
                    mIsVolumeControlSuppoted = true;
                }
                return this;
            }

            DlnaDevice build() {
                return new DlnaDevice(this);
            }
        }
    }
}

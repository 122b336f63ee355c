package com.sonyericsson.album.video.common;

/**
 * 短期利用する動的設定を管理.
 */
public final class Config {

    /**
     * DEBUGモードか否か.
     * リリースビルドにはfalseとする
     */
    public static final boolean DEBUG = false;

    /**
     * 拡張デバッグログ出力.
     */
    public static final boolean DEBUG_EXTENDED = false;

    /**
     * パフォーマンス検証ロギングか否か.
     */
    public static final boolean PERFORMACE_LOG = false;
    /**
     * アプリ稼働中、パフォーマンスロガーを使用するかしないか.
     */
    public static final boolean PERFORMANCE_LOGGING = false;
    /**
     * 動画再生中にスクリーンOFFにならないようにするか否か.
     */
    public static final boolean KEEP_SCREEN_ON = true;
    /**
     * ミューをセットするか否か.
     */
    public static final boolean SET_MUTE = false;

    /**
     * The Constant CONSTRAINT_FROM_START.
     */
    public static final int CONSTRAINT_FROM_START = 0;

    /**
     * The Constant CONSTRAINT_FROM_END.
     */
    public static final int CONSTRAINT_FROM_END = 0;

    /**
     * BroadcastReceiver登録するか否か.
     */
    public static final boolean REGISTER_RECEIVERS = true;

    /**
     * Normal play speed.
     */
    public static final float NORMAL_PLAY_SPEED = 1.0f;
    /**
     * Fast forward speed 1.
     */
    public static final float FASTFORWARD_SPEED_1 = 10.0f;
    /**
     * Rewind speed 1.
     */
    public static final float REWIND_SPEED_1 = -10.0f;

    /**
     * StrictModeを使うか.
     */
    public static final boolean STRICTMODE = false;

    /**
     * These three flags are read only through the is... methods below, and all three features are
     * off.
     */
    private static final boolean ENABLE_CLOSED_CAPTION_SUPPORT = false;

    private static final boolean ENABLE_PLAY_MODE_SEQUENTIAL = false;

    private static final boolean ENABLE_WINDOW_SIZE_CHANGE_NOTIFIER = false;

    /**
     * バージョン名の保持.
     */
    private static String sVersionName = "";

    /**
     * プライベートコンストラクタ.
     */
    private Config() {
    }

    /**
     * バージョン名を設定する.
     *
     * @param versionName バージョン名
     */
    public static void setVersionName(final String versionName) {
        // versionName must not be null, because logVersionName calls isEmpty on it without a
        // check.
        sVersionName = versionName;
    }

    /**
     * 保持しているバージョン名を含んだログ出力を行う.
     */
    public static void logVersionName() {
        // Nothing is logged until setVersionName has supplied a non-empty name.
        if (!sVersionName.isEmpty()) {
            Logger.i("logVersionName (version " + sVersionName + ")");
        }
    }

    /**
     * Whether closed caption support is enabled or not.
     *
     * @return true if closed caption support is enabled.
     */
    public static boolean isEnableClosedCaptionSupport() {
        return ENABLE_CLOSED_CAPTION_SUPPORT;
    }

    /**
     * Whether SEQUENTIAL mode is enable or not.
     *
     * @return true, if SEQUENTIAL mode is enable
     */
    public static boolean isEnablePlayModeSequential() {
        return ENABLE_PLAY_MODE_SEQUENTIAL;
    }

    /**
     * Whether WindowSizeChangeNotifier is enable or not.
     *
     * @return true, if WindowSizeChangeNotifier is enable
     */
    public static boolean isEnableWindowSizeChangeNotifier() {
        return ENABLE_WINDOW_SIZE_CHANGE_NOTIFIER;
    }
}

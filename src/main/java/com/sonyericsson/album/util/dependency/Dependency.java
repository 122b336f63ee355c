/*
 * Lists the optional features the album code can ask about, one enum constant per feature. Each
 * constant ties together the describer class that checks the feature, a readable description and a
 * proprietary flag, and exposes them through three getters. The enum implements the common
 * module's interface of the same simple name, which is why that interface is written fully
 * qualified in the declaration. Callers pass a constant to the common DependencyManager, as
 * SlowMotionTypeUtils does with SQLITE_REGEXP_SUPPORT to decide whether REGEXP selections and
 * filename matching are used at all. CacheItem keeps a constant next to its cached
 * ValidationResult and prints the constant's name(), so renaming a constant changes that text.
 */
package com.sonyericsson.album.util.dependency;

import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.HelpDependency;
import com.sonyericsson.album.dlna.DlnaImageResizeDependency;
import com.sonyericsson.album.dlna.DlnaOnlineContentPushDependency;
import com.sonyericsson.album.dlna.DlnaVideoDependency;
import com.sonyericsson.album.util.dependency.dependencies.AlbumGooglePlayStoreDependency;
import com.sonyericsson.album.util.dependency.dependencies.BeamDependency;
import com.sonyericsson.album.util.dependency.dependencies.CameraAutoUploadPluginDisabledDependency;
import com.sonyericsson.album.util.dependency.dependencies.CameraAutoUploadPluginInstalledDependency;
import com.sonyericsson.album.util.dependency.dependencies.CameraCapturePhotoDependency;
import com.sonyericsson.album.util.dependency.dependencies.ChinaTypeApprovalDependency;
import com.sonyericsson.album.util.dependency.dependencies.ColorExtractionDependency;
import com.sonyericsson.album.util.dependency.dependencies.Creator3dDependency;
import com.sonyericsson.album.util.dependency.dependencies.CredentialManagerDependency;
import com.sonyericsson.album.util.dependency.dependencies.DisplayPanelCapabilityDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaBrowseDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaCastDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaDownloadDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaMediaServerDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaMultipleListenerRegistrationDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaRenderDependency;
import com.sonyericsson.album.util.dependency.dependencies.DrawerExtensionDependency;
import com.sonyericsson.album.util.dependency.dependencies.DrmDependency;
import com.sonyericsson.album.util.dependency.dependencies.DrmStreamSystemLibDependency;
import com.sonyericsson.album.util.dependency.dependencies.FaceRecognitionDependency;
import com.sonyericsson.album.util.dependency.dependencies.FacebookDependency;
import com.sonyericsson.album.util.dependency.dependencies.GlobeDependency;
import com.sonyericsson.album.util.dependency.dependencies.IlluminationSettingDependency;
import com.sonyericsson.album.util.dependency.dependencies.IlluminiationLedDependency;
import com.sonyericsson.album.util.dependency.dependencies.MapsDependency;
import com.sonyericsson.album.util.dependency.dependencies.MediaContentDependency;
import com.sonyericsson.album.util.dependency.dependencies.MirrorLinkDependency;
import com.sonyericsson.album.util.dependency.dependencies.MovieCreatorDependency;
import com.sonyericsson.album.util.dependency.dependencies.MovieCreatorSendMultipleDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarSuppressDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarTransparentDependency;
import com.sonyericsson.album.util.dependency.dependencies.OnlineSenseMeSlideshowDependency;
import com.sonyericsson.album.util.dependency.dependencies.OnlineShareDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion1Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion2Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion4Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerEnabledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerServiceDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoEditorDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoEditorInstalledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PlayMemoriesOnlineAvailabilityDependency;
import com.sonyericsson.album.util.dependency.dependencies.PlayMemoriesOnlinePluginDisabledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PlayMemoriesOnlinePluginInstalledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV1;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV2;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV3;
import com.sonyericsson.album.util.dependency.dependencies.PrintDependency;
import com.sonyericsson.album.util.dependency.dependencies.RemoteSharePluginDependency;
import com.sonyericsson.album.util.dependency.dependencies.RemoteShareSettingsDependency;
import com.sonyericsson.album.util.dependency.dependencies.SQLiteRegexpDependency;
import com.sonyericsson.album.util.dependency.dependencies.SenseMeSlideshowDependency;
import com.sonyericsson.album.util.dependency.dependencies.SneiAccountManagerDependency;
import com.sonyericsson.album.util.dependency.dependencies.SomcMediaStoreDependency;
import com.sonyericsson.album.util.dependency.dependencies.StorageManagerGetPathDependency;
import com.sonyericsson.album.util.dependency.dependencies.StorageManagerGetVolumePathDependency;
import com.sonyericsson.album.util.dependency.dependencies.SwIQIDependency;

/**
 * Each dependency encapsulates a feature. If the feature is not supported, dependent code can query
 * {@link DependencyManager#isAvailable(Dependency)} to check if the necessary resources and
 * functionality needed for the use of the feature are available.
 */
public enum Dependency implements com.sonyericsson.album.common.util.dependency.Dependency {

    /** See {@link BeamDependency}. */
    BEAM(BeamDependency.class, "Transfer photos via NFC", false),

    /** See {@link CameraAutoUploadPluginDisabledDependency}. */
    CAMERA_AUTO_UPLOAD_DISABLED(CameraAutoUploadPluginDisabledDependency.class, "CameraAutoUpload " +
            "plugin disabled by app.", true),

    /** See {@link CameraAutoUploadPluginInstalledDependency}. */
    CAMERA_AUTO_UPLOAD_INSTALLED(CameraAutoUploadPluginInstalledDependency.class, "CameraAutoUpload " +
            "plugin installed on device.", true),

    /** See {@link CameraCapturePhotoDependency}. */
    CAMERA_CAPTURE_PHOTO(CameraCapturePhotoDependency.class, "Starting a camera application in " +
            "still image mode.", false),

    /** See {@link ChinaTypeApprovalDependency}. */
    CHINA_TYPE_APPROVAL(ChinaTypeApprovalDependency.class, "China type approval feature is " +
            "enabled.", true),

    /** See {@link ColorExtractionDependency}. */
    COLOR_EXTRACTION(ColorExtractionDependency.class, "Extract a color that is dominant in a photo.",
            true),

    /** See {@link CredentialManagerDependency}. */
    CREDENTIAL_MGR(CredentialManagerDependency.class, "Handler for credentials.", true),

    /** See {@link DlnaBrowseDependency}. */
    DLNA_BROWSE(DlnaBrowseDependency.class, "DLNA pull support", true),

    /** See {@link DlnaRenderDependency}. */
    DLNA_RENDER(DlnaRenderDependency.class, "DLNA push (render) support", true),

    /** See {@link DlnaMediaServerDependency}. */
    DLNA_MEDIA_SERVER(DlnaMediaServerDependency.class, "DLNA MediaServer support (share local " +
            "media)", true),

    /** See {@link DlnaMultipleListenerRegistrationDependency}. */
    DLNA_MULTIPLE_LISTENER_REGISTRATIONS(DlnaMultipleListenerRegistrationDependency.class,
            "DLNA multiple register/unregister support", true),

    /** See {@link DlnaCastDependency}. */
    DLNA_CAST(DlnaCastDependency.class, "DLNA cast support", true),

    /** See {@link DrmDependency}. */
    DRM(DrmDependency.class, "Used to consume DRM rights, show DRM related dialogs and initiate " +
            "renew rights UI flow for DRM content.", true),

    /** See {@link DrmStreamSystemLibDependency}. */
    DRMSTREAM_SYSTEM_LIB(DrmStreamSystemLibDependency.class, "System library for DrmStream " +
            "instead of the DrmStream bundled in the apk", true),

    /** See {@link FaceRecognitionDependency}. */
    FACE_RECOGNITION(FaceRecognitionDependency.class, "A service that detects and recognises " +
            "faces in photos.", true),

    /** See {@link FacebookDependency}. */
    FACEBOOK_APP(FacebookDependency.class, "The Facebook android app", true),

    /** See {@link GlobeDependency}. */
    GLOBE(GlobeDependency.class, "Show geotagged photos on a globe. Has a dependency " +
            "towards GeoPoint.java", false),

    /** See {@link HelpDependency}. */
    HELP(HelpDependency.class, "Support help item in settings.", true),

    /** See {@link IlluminiationLedDependency}. */
    ILLUMINATION_LED(IlluminiationLedDependency.class, "Device supports a LED that can " +
            "be set to different colors", true),

    /** See {@link IlluminationSettingDependency}. */
    ILLUMINATION_SETTINGS(IlluminationSettingDependency.class, "On settings value for illumination.",
            true),

    /** See {@link MapsDependency}. */
    MAPS(MapsDependency.class, "Display geotagged photos on a map.", false),

    /** See {@link MediaContentDependency}. */
    MEDIA_CONTENT(MediaContentDependency.class, "Support for additional media colums (ex DLNA)",
            true),

    /** See {@link MirrorLinkDependency}. */
    MIRROR_LINK(MirrorLinkDependency.class, "To enable/disable fullscreen mirroring" +
            " on a MirrorLink device (Car stereo).", true),

    /** See {@link NavigationbarDependency}. */
    NAVIGATION_BAR(NavigationbarDependency.class, "When navigationbar is hidden it will be" +
            " default visible when user touches the screen. To disable this there is " +
            "special flag that can be set.", true),

    /** See {@link NavigationbarTransparentDependency}. */
    NAVIGATION_BAR_TRANSPARENT(NavigationbarTransparentDependency.class, "Navigationbar can be" +
            " set as transparent.", true),

    /** See {@link NavigationbarSuppressDependency}. */
    NAVIGATION_BAR_SUPPRESS(NavigationbarSuppressDependency.class, "Can the navigationbar be" +
            " suppressed (ie not automatically shown if user touches screen).", true),

    /** See {@link OnlineShareDependency}. */
    ONLINE_SHARE(OnlineShareDependency.class, "Messaging supports online sharing.", false),

    /** See {@link PhotoAnalyzerDependency}. */
    PHOTO_ANALYZER(PhotoAnalyzerDependency.class, "Photo analyzer is a service that is used by " +
            "SensMe Slideshow and face recognition features.", true),

    /** See {@link PhotoAnalyzerApiVersion1Dependency}. */
    PHOTO_ANALYZER_API_1_0(PhotoAnalyzerApiVersion1Dependency.class, "Photo analyzer V1 API is a " +
            "service that search similar faces in FaceRecognitionStore", true),

    /** See {@link PhotoAnalyzerApiVersion2Dependency}. */
    PHOTO_ANALYZER_API_2_0(PhotoAnalyzerApiVersion2Dependency.class, "Photo analyzer V2 API is a " +
            "service that search similar faces and exists FACE_THUMBNAIL_DATA columns in " +
            "the cluster table.", true),

    /** See {@link PhotoAnalyzerApiVersion4Dependency}. */
    PHOTO_ANALYZER_API_4_0(PhotoAnalyzerApiVersion4Dependency.class, "Photo analyzer V4 API is a " +
            "service can get the count analyze images and the count of analyzed images.", true),

    /** See {@link PhotoAnalyzerEnabledDependency}. */
    PHOTO_ANALYZER_ENABLED(PhotoAnalyzerEnabledDependency.class, "Photo analyzer service is enabled " +
            "or not by user", true),

    /** See {@link PhotoAnalyzerServiceDependency}. */
    PHOTO_ANALYZER_SERVICE(PhotoAnalyzerServiceDependency.class, "PhotoAnalyzer service for " +
            "scanning images", true),

    /** See {@link PhotoEditorDependency}. */
    PHOTO_EDITOR(PhotoEditorDependency.class, "External app generating picture collage and creating" +
            " GIF animations from bursts.", true),

    /** See {@link PhotoEditorInstalledDependency}. */
    PHOTO_EDITOR_INSTALLED(PhotoEditorInstalledDependency.class, "PhotoEditor for editing an image",
            true),

    /** See {@link PlayAnywhereDependencyV1}. */
    PLAY_ANYWHERE_V1(PlayAnywhereDependencyV1.class, "PlayAnywhere Api 1 dependency", true),

    /** See {@link PlayAnywhereDependencyV2}. */
    PLAY_ANYWHERE_V2(PlayAnywhereDependencyV2.class, "PlayAnywhere Api 2 dependency", true),

    /** See {@link PlayAnywhereDependencyV3}. */
    PLAY_ANYWHERE_V3(PlayAnywhereDependencyV3.class, "PlayAnywhere Api 3 dependency", true),

    /** See {@link PrintDependency}. */
    PRINT(PrintDependency.class, "Print functionality from KitKat", false),

    /** See {@link OnlineSenseMeSlideshowDependency}. */
    ONLINE_SENSEME_SLIDESHOW(OnlineSenseMeSlideshowDependency.class, "Online slideshow with" +
            " music and various transition effects", true),

    /** See {@link RemoteSharePluginDependency}. */
    REMOTE_SHARE_PLUGIN(RemoteSharePluginDependency.class, "Show remote shares in album.",
            true),

    /** See {@link RemoteShareSettingsDependency}. */
    REMOTE_SHARE_SETTINGS(RemoteShareSettingsDependency.class, "Launch the remote share" +
            " application to view/edit settings.", true),

    /** See {@link SenseMeSlideshowDependency}. */
    SENSEME_SLIDESHOW(SenseMeSlideshowDependency.class, "Slideshow with music and " +
            "various transition effects", true),

    /** See {@link StorageManagerGetVolumePathDependency}. */
    STORAGE_MANAGER_GET_VOLUME_PATH(StorageManagerGetVolumePathDependency.class, "Get volume path" +
            " method is supported on this OS or not.", true),

    /** See {@link StorageManagerGetPathDependency}. */
    STORAGE_MANAGER_GET_PATH(StorageManagerGetPathDependency.class, "Get volume related methods are" +
            " supported on this OS or not.", true),

    /** See {@link SwIQIDependency}. */
    SWIQI_SUPPORT(SwIQIDependency.class, "Bravia Engine support for enhancing image quality",
            true),

    /** See {@link DisplayPanelCapabilityDependency}. */
    DISPLAY_PANEL_CAPABILITY(DisplayPanelCapabilityDependency.class, "Acme Class for identifying " +
            "the resolution of the hardware display", true),

    /** See {@link DlnaVideoDependency}. */
    DLNA_VIDEO_SUPPORT(DlnaVideoDependency.class, "Show dlna video contents on album CDS.", true),

    /** See {@link DlnaImageResizeDependency}. */
    DLNA_IMAGE_RESIZE_SUPPORT(DlnaImageResizeDependency.class, "Support image resize for cast", true),

    /** See {@link DlnaOnlineContentPushDependency}. */
    DLNA_ONLINE_CONTENT_PUSH_SUPPORT(DlnaOnlineContentPushDependency.class, "Support online content " +
            "push", true),

    /** See {@link DlnaDownloadDependency}. */
    DLNA_DOWNLOAD(DlnaDownloadDependency.class, "DLNA download support", true),

    /** See {@link AlbumGooglePlayStoreDependency}. */
    ALBUM_GOOGLE_PLAY_STORE_AVAILABILITY(AlbumGooglePlayStoreDependency.class,"Update album app", true),

    /** See {@link DrawerExtensionDependency}. */
    DRAWER_EXTENSION_AVAILABILITY(DrawerExtensionDependency.class,"Drawer extension support", true),

    /** See {@link SQLiteRegexpDependency}. */
    SQLITE_REGEXP_SUPPORT(SQLiteRegexpDependency.class,"SQLite regexp support", true),

    /** See {@link MovieCreatorDependency}. */
    MOVIE_CREATOR_AVAILABILITY(MovieCreatorDependency.class,"MovieCreator availability", true),

    /** See {@link Creator3dDependency}. */
    CREATOR_3D_AVAILABILITY(Creator3dDependency.class,"3D Creator availability", true),

    /** See {@link PlayMemoriesOnlineAvailabilityDependency}. */
    PLAYMEMORIES_AVAILABILITY(PlayMemoriesOnlineAvailabilityDependency.class,
            "PlayMemories Online is enabled for this device", true),

    /** See {@link PlayMemoriesOnlinePluginInstalledDependency}. */
    PLAYMEMORIES_PLUGIN_INSTALLED(PlayMemoriesOnlinePluginInstalledDependency.class,
            "PlayMemories Online plugin is installed", true),

    /** See {@link PlayMemoriesOnlinePluginDisabledDependency}. */
    PLAYMEMORIES_PLUGIN_DISABLED(PlayMemoriesOnlinePluginDisabledDependency.class,
            "PlayMemories Online plugin is disabled", true),

    /** See {@link SneiAccountManagerDependency}. */
    SNEI_ACCOUNT_MANAGER_VALID(SneiAccountManagerDependency.class,
            "Account manager package for PlayMemories Online sign-in", true),

    /** See {@link SomcMediaStoreDependency}. */
    SOMC_MEDIASTORE(SomcMediaStoreDependency.class, "Extended media store columns and methods",
            true),

    /** See {@link MovieCreatorSendMultipleDependency}. */
    MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT(MovieCreatorSendMultipleDependency.class,
        "MovieCreator send multiple support", true);

    /**
     * Holds a Class object rather than a describer instance, so building the enum constants
     * creates no describer object; the bounded type lets only DependencyDescriber subclasses be
     * passed, and the compiler rejects any other class literal. Describer classes come from
     * several packages (the dependencies subpackage, the common util package for HelpDependency
     * and the dlna package), so adding a constant needs the matching import.
     */
    private final Class<? extends DependencyDescriber> mClass;
    /**
     * Free text for people, not an identifier; nothing here parses it or compares it. Split
     * literals are joined by the compiler, so CAMERA_AUTO_UPLOAD_DISABLED ends up with the single
     * string "CameraAutoUpload plugin disabled by app.", and a missing space at a split point
     * would run two words together.
     */
    private final String mDescription;
    /**
     * Most constants pass true here; BEAM, CAMERA_CAPTURE_PHOTO, GLOBE, MAPS, ONLINE_SHARE and
     * PRINT pass false. Nothing in this enum acts on the flag itself; it is only stored and
     * returned by isProprietary().
     */
    private final boolean mIsProprietary;

    /**
     * Constructs a {@link Dependency}-enum value.
     *
     * @param clazz The  {@link DependencyDescriber} class that will lazily load
     *        the actual implementation.
     * @param desc A short description of what the dependency is or is about.
     * @param isProprietary {@code true} if the dependency is proprietary,
     *        {@code false} if the dependency is generic (no proprietary components
     *        included).
     */
    private Dependency(Class<? extends DependencyDescriber> clazz, String desc, boolean isProprietary) {
        // All three fields are final, so this constructor is the one place they are set; an enum
        // constructor runs once per constant while the enum class is initialised, which fixes
        // these values for as long as the class stays loaded.
        mClass = clazz;
        // Stored as given; a null description would be accepted here and handed back unchanged by
        // getDescription().
        mDescription = desc;
        // Copied straight from the third constructor argument with no defaulting, so each new
        // constant must state explicitly whether it is proprietary.
        mIsProprietary = isProprietary;
    }

    /**
     * Returns a short description of the current {@code Dependency}.
     *
     * @return A short description of what the class does.
     */
    public String getDescription() {
        // Returns the stored text as is, for example "SQLite regexp support" for
        // SQLITE_REGEXP_SUPPORT and "DLNA download support" for DLNA_DOWNLOAD.
        return mDescription;
    }

    /**
     * Tells whether the dependency module is proprietary or not.
     *
     * @return {@code true}  if the module is proprietary, {@code false} if not.
     */
    public boolean isProprietary() {
        // Reads the flag fixed at construction, for example false for PRINT and MAPS and true for
        // DRM or SQLITE_REGEXP_SUPPORT; the value never changes at run time.
        return mIsProprietary;
    }

    /**
     * The describer class; the common {@link com.sonyericsson.album.common.util.dependency.DependencyManager}
     * creates it lazily to validate this dependency.
     */
    @Override
    public Class<? extends DependencyDescriber> getClz() {
        // Implements the common interface method, handing back the class literal given to the
        // constructor; for SQLITE_REGEXP_SUPPORT this is SQLiteRegexpDependency.class. Because the
        // field is final and set only in the constructor, each call on the same constant returns
        // the same Class object.
        return mClass;
    }

}

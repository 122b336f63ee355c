/*
 * Lists the features and device capabilities that the Album app can depend on, one constant per
 * dependency, so other code can refer to each by a fixed, type-checked name. Each constant binds
 * three constructor arguments: the DependencyDescriber subclass that describes it, a free-text
 * description and a proprietary flag. The enum fulfils Dependency by handing those stored values
 * back unchanged from getClz, getDescription and isProprietary. It holds no mutable state and
 * needs no call order. Adding a dependency means adding one constant with all three arguments, and
 * where a constant sits in the list has no effect on what its getters return.
 */
package com.sonyericsson.album.util.dependency;

import com.sonyericsson.album.common.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.util.dependency.dependencies.AlbumGooglePlayStoreDependency;
import com.sonyericsson.album.util.dependency.dependencies.BeamDependency;
import com.sonyericsson.album.util.dependency.dependencies.ChinaTypeApprovalDependency;
import com.sonyericsson.album.util.dependency.dependencies.CinemaLibraryDependency;
import com.sonyericsson.album.util.dependency.dependencies.ColorExtractionDependency;
import com.sonyericsson.album.util.dependency.dependencies.Creator3dDependency;
import com.sonyericsson.album.util.dependency.dependencies.CredentialManagerDependency;
import com.sonyericsson.album.util.dependency.dependencies.CredentialManagerImplDependency;
import com.sonyericsson.album.util.dependency.dependencies.RemoteShareSettingsDependency;
import com.sonyericsson.album.util.dependency.dependencies.RemoteSharePluginDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaBrowseDependency;
import com.sonyericsson.album.dlna.DlnaVideoDependency;
import com.sonyericsson.album.util.dependency.dependencies.DisplayPanelCapabilityDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaCastDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaImageResizeDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaMediaServerDependency;
import com.sonyericsson.album.util.dependency.dependencies.DlnaOnlineContentPushDependency;
import com.sonyericsson.album.util.dependency.dependencies.DrawerExtensionDependency;
import com.sonyericsson.album.util.dependency.dependencies.DrmStreamSystemLibDependency;
import com.sonyericsson.album.util.dependency.dependencies.FaceRecognitionDependency;
import com.sonyericsson.album.util.dependency.dependencies.FacebookDependency;
import com.sonyericsson.album.util.dependency.dependencies.GlobeDependency;
import com.sonyericsson.album.util.dependency.dependencies.IlluminationSettingDependency;
import com.sonyericsson.album.util.dependency.dependencies.IlluminiationLedDependency;
import com.sonyericsson.album.util.dependency.dependencies.MapsDependency;
import com.sonyericsson.album.util.dependency.dependencies.MirrorLinkDependency;
import com.sonyericsson.album.util.dependency.dependencies.MovieCreatorDependency;
import com.sonyericsson.album.util.dependency.dependencies.MovieCreatorSendMultipleDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarSuppressDependency;
import com.sonyericsson.album.util.dependency.dependencies.NavigationbarTransparentDependency;
import com.sonyericsson.album.util.dependency.dependencies.OnlineSenseMeSlideshowDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion1Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion2Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerApiVersion4Dependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerEnabledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoAnalyzerServiceDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoEditorDependency;
import com.sonyericsson.album.util.dependency.dependencies.PhotoEditorInstalledDependency;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV1;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV2;
import com.sonyericsson.album.util.dependency.dependencies.PlayAnywhereDependencyV3;
import com.sonyericsson.album.util.dependency.dependencies.PrintDependency;
import com.sonyericsson.album.util.dependency.dependencies.SenseMeSlideshowDependency;
import com.sonyericsson.album.util.dependency.dependencies.SwIQIDependency;

/**
 * Dependencies in the Album app tree.
 * <p>
 * Add a new item and describe it, and the {@link DependencyDescriber} so that your feature is visible in
 * Dependency Manager.
 */
public enum AlbumDependency implements Dependency {

    /**
     * Dependency for Beam (NFC)
     */
    BEAM(BeamDependency.class, "Transfer photos via NFC", false),

    /**
     * Dependency for china type approval.
     */
    CHINA_TYPE_APPROVAL(ChinaTypeApprovalDependency.class, "China type approval feature is enabled.", true),

    /**
     * Dependency for extracting dominant color of a photo
     */
    COLOR_EXTRACTION(ColorExtractionDependency.class, "Extract a color that is dominant in a photo.", true),

    /**
     * Dependency for CredentialManager
     */
    CREDENTIAL_MGR(CredentialManagerDependency.class, "Handler for credentials.", true),

    /** See {@link CredentialManagerImplDependency}. */
    CREDENTIAL_MGR_IMPL(CredentialManagerImplDependency.class,
            "Implementation of the credential manager.", true),

    /** See {@link DlnaBrowseDependency}. */
    DLNA_BROWSE(DlnaBrowseDependency.class, "DLNA pull support", true),

    /** See {@link DlnaVideoDependency}. */
    DLNA_VIDEO_SUPPORT(DlnaVideoDependency.class, "Show dlna video contents on album CDS.", true),

    /** See {@link RemoteSharePluginDependency}. */
    REMOTE_SHARE_PLUGIN(RemoteSharePluginDependency.class, "Show remote shares in album.", true),

    /** See {@link RemoteShareSettingsDependency}. */
    REMOTE_SHARE_SETTINGS(RemoteShareSettingsDependency.class,
            "Launch the remote share application to view/edit settings.", true),

    /**
     * Dependency for enabling the DLNA media server feature (share local media)
     */
    DLNA_MEDIA_SERVER(DlnaMediaServerDependency.class, "DLNA MediaServer support (share local media)", true),

    /**
     * Dependency for enabling cast to DLNA devices
     */
    DLNA_CAST(DlnaCastDependency.class, "DLNA cast support", true),

    /**
     * Dependency to use a system library for DrmStream instead of using
     * the DrmStream bundled with the apk
     */
    DRMSTREAM_SYSTEM_LIB(DrmStreamSystemLibDependency.class,
            "System library for DrmStream instead of the DrmStream bundled in the apk", true),

    /**
     * Dependency for Face recognition
     */
    FACE_RECOGNITION(FaceRecognitionDependency.class, "A service that detects and recognises faces in photos.", true),

    /**
     * Dependency for FACEBOOK_APP
     */
    FACEBOOK_APP(FacebookDependency.class, "The Facebook android app", true),

    /**
     * Dependency for Globe
     */
    GLOBE(GlobeDependency.class, "Show geotagged photos on a globe. Has a dependency towards GeoPoint.java", false),

    /**
     * Dependency for having Illumination Led
     */
    ILLUMINATION_LED(IlluminiationLedDependency.class, "Device supports a LED that can be set to different colors",
            true),

    /**
     * Dependency for Illumination SETTINGS
     */
    ILLUMINATION_SETTINGS(IlluminationSettingDependency.class, "On settings value for illumination.", true),

    /**
     * Dependency for Maps
     */
    MAPS(MapsDependency.class, "Display geotagged photos on a map.", false),

    /**
     * Dependency for MirrorLink
     */
    MIRROR_LINK(MirrorLinkDependency.class,
            "To enable/disable fullscreen mirroring on a MirrorLink device (Car stereo).", true),

    /**
     * Dependency for navigation bar
     */
    NAVIGATION_BAR(NavigationbarDependency.class,
            "When navigationbar is hidden it will be default visible when user touches the screen."
                    + " To disable this there is special flag that can be set.", true),

    /**
     * Dependency for navigation bar transparency
     */
    NAVIGATION_BAR_TRANSPARENT(NavigationbarTransparentDependency.class, "Navigationbar can be set as transparent.",
            true),

    /**
     * The two string pieces are joined into a single description, and the comma on its own line
     * only separates that description from the flag argument. This entry covers suppressing the
     * navigation bar, which is the special flag that the NAVIGATION_BAR description mentions. It
     * stays a separate constant with its own describer class, so it is looked up independently of
     * NAVIGATION_BAR.
     */
    NAVIGATION_BAR_SUPPRESS(NavigationbarSuppressDependency.class,
            "Can the navigationbar be suppressed (ie not automatically shown if user touches screen)."
                    ,
            true),

    /** Dependency for photo analyzer */
    PHOTO_ANALYZER(PhotoAnalyzerDependency.class,
            "Photo analyzer is a service that is used by SensMe Slideshow" +
                    " and face recognition features.", true),

    /** Dependency for photo analyzer API 1.0*/
    PHOTO_ANALYZER_API_1_0(PhotoAnalyzerApiVersion1Dependency.class,
            "Photo analyzer V1 API is a service that search similar faces in FaceRecognitionStore", true),

    /** Dependency for photo analyzer API 2.0*/
    PHOTO_ANALYZER_API_2_0(PhotoAnalyzerApiVersion2Dependency.class,
            "Photo analyzer V2 API is a service that search similar faces " +
                    "and exists FACE_THUMBNAIL_DATA columns in the cluster table.", true),

    /** Dependency for photo analyzer API 4.0*/
    PHOTO_ANALYZER_API_4_0(PhotoAnalyzerApiVersion4Dependency.class,
            "Photo analyzer V4 API is a service can get the count analyze images and the count of analyzed images." , true),

    /** Dependency for photo analyzer ENABLED */
    PHOTO_ANALYZER_ENABLED(PhotoAnalyzerEnabledDependency.class, "Photo analyzer service is enabled or not by user",
            true),

    /** Dependency for photo analyzer service */
    PHOTO_ANALYZER_SERVICE(PhotoAnalyzerServiceDependency.class, "PhotoAnalyzer service for scanning images", true),

    /** Dependency for PHOTO_EDITOR */
    PHOTO_EDITOR(PhotoEditorDependency.class,
            "External app generating picture collage and creating GIF animations from bursts.", true),

    /** Dependency for PHOTO_EDITOR_INSTALLED*/
    PHOTO_EDITOR_INSTALLED(PhotoEditorInstalledDependency.class, "PhotoEditor for editing an image", true),

    /**
     * Each PlayAnywhere API level has its own constant and describer class, so version 1 is looked
     * up on its own and does not imply versions 2 or 3.
     */
    PLAY_ANYWHERE_V1(PlayAnywhereDependencyV1.class, "PlayAnywhere Api 1 dependency", true),

    /**
     * Version 2 of the same API, kept apart from V1 and V3 for the same reason: each level is
     * resolved through its own describer.
     */
    PLAY_ANYWHERE_V2(PlayAnywhereDependencyV2.class, "PlayAnywhere Api 2 dependency", true),

    /**
     * Version 3 of the same API. Like the two above, it carries true as its proprietary flag.
     */
    PLAY_ANYWHERE_V3(PlayAnywhereDependencyV3.class, "PlayAnywhere Api 3 dependency", true),

    /**
     * One of exactly five constants created with false as the proprietary flag. The others are
     * BEAM, GLOBE, MAPS and ALBUM_GOOGLE_PLAY_STORE_AVAILABILITY, and every remaining constant
     * passes true.
     */
    PRINT(PrintDependency.class, "Print functionality from KitKat", false),

    /**
     * Dependency for Online SenseMe Slideshow
     **/
    ONLINE_SENSEME_SLIDESHOW(OnlineSenseMeSlideshowDependency.class,
            "Online slideshow with music and various transition effects", true),

    /**
     * Dependency for SenseMe Slideshow
     **/
    SENSEME_SLIDESHOW(SenseMeSlideshowDependency.class, "Slideshow with music and various transition effects", true),

    /**
     * Dependency for SwIQI(Bravia Engine) support
     **/
    SWIQI_SUPPORT(SwIQIDependency.class, "Bravia Engine support for enhancing image quality", true),

    /**
     * Dependency for identifying the resolution of the hardware display
     **/
    DISPLAY_PANEL_CAPABILITY(DisplayPanelCapabilityDependency.class,
            "SOMC Class for identifying the resolution of the hardware display", true),

    /**
     * Dependency for image resize when casting
     **/
    DLNA_IMAGE_RESIZE_SUPPORT(DlnaImageResizeDependency.class,
            "Support image resize for cast", true),

    /**
     * Dependency for DLNA online content push
     **/
    DLNA_ONLINE_CONTENT_PUSH_SUPPORT(DlnaOnlineContentPushDependency.class,
            "Support online content push", true),

    /**
     * Dependency for Google Play Store availability
     */
    ALBUM_GOOGLE_PLAY_STORE_AVAILABILITY(AlbumGooglePlayStoreDependency.class,
            "Update album app", false),

    /**
     * Dependency for drawer extension app
     */
    DRAWER_EXTENSION_AVAILABILITY(DrawerExtensionDependency.class,
            "Drawer extension support", true),

    /**
     * Dependency for movie creator app
     */
    MOVIE_CREATOR_AVAILABILITY(MovieCreatorDependency.class,
            "MovieCreator availability", true),

    /**
     * Dependency for movie creator send multiple
     */
    MOVIE_CREATOR_SEND_MULTIPLE_SUPPORT(MovieCreatorSendMultipleDependency.class,
            "MovieCreator send multiple support", true),

    /**
     * Dependency for 3D creator
     */
    CREATOR_3D_AVAILABILITY(Creator3dDependency.class,
            "3D Creator availability", true),

    /**
     * Dependency for cinema library
     */
    CINEMA_LIBRARY(CinemaLibraryDependency.class,
            "Cinema Library availability", true);

    /**
     * The describer is stored as a Class object, not an instance, so declaring a constant creates
     * no describer. The bounded wildcard lets the compiler reject any class that does not extend
     * DependencyDescriber.
     */
    private final Class<? extends DependencyDescriber> mClass;
    /**
     * Free text shown with the dependency. No code in this enum parses it or checks that it is
     * unique, so two constants may share wording without any error.
     */
    private final String mDescription;
    /**
     * Set once per constant and never changed. Its value comes only from the third constructor
     * argument, as listed above.
     */
    private final boolean mIsProprietary;

    /**
     * Enum constructors are implicitly private. This one runs exactly once for each constant, when
     * the enum class is first initialised, so the three fields are fixed before any getter can be
     * called. Nothing here checks for null, so a null class or description would simply be stored
     * and later returned.
     */
    AlbumDependency(final Class<? extends DependencyDescriber> clazz, final String description,
            boolean isProprietary) {
        // The fields are final, so these assignments are the only place their values are set.
        // Passing arguments in the wrong order would not compile for the class and flag, but it
        // would compile for two swapped strings.
        mClass = clazz;
        mDescription = description;
        mIsProprietary = isProprietary;
    }

    /**
     * Part of the Dependency contract that the enum implements.
     */
    @Override
    public String getDescription() {
        // Returns the exact string given to the constructor, for example "DLNA cast support" for
        // DLNA_CAST.
        return mDescription;
    }

    /**
     * Part of the Dependency contract that the enum implements.
     */
    @Override
    public boolean isProprietary() {
        // Returns the constructor flag unchanged, for example false for MAPS and true for
        // MIRROR_LINK.
        return mIsProprietary;
    }

    /**
     * Part of the Dependency contract. It is the only getter that returns the describer class, so
     * code that needs the describer for a constant goes through here.
     */
    @Override
    public Class<? extends DependencyDescriber> getClz() {
        // For example, CINEMA_LIBRARY yields CinemaLibraryDependency.class, and DLNA_VIDEO_SUPPORT
        // yields DlnaVideoDependency.class, which comes from the dlna package rather than the
        // dependencies package used by the other constants.
        return mClass;
    }

}

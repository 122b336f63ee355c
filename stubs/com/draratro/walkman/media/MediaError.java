// Stand-in for the phone's Walkman media service client (com.draratro.walkman.media, not served by
// any registry): the result codes of the Walkman media service, as the code names them.
package com.draratro.walkman.media;

/**
 * Result of a request to the Walkman media service.
 */
public enum MediaError {
    /** Success. */
    Success,
    /** Error Invalid. */
    Error_Invalid,
    /** Error IO. */
    Error_IO,
    /** Error OpenTrack. */
    Error_OpenTrack,
    /** Error CursorUnavailable. */
    Error_CursorUnavailable,
    /** Error InvalidTrack. */
    Error_InvalidTrack,
    /** Error InvalidFormat. */
    Error_InvalidFormat,
    /** Error NoMediaData. */
    Error_NoMediaData,
    /** Error EmptyPlaylist. */
    Error_EmptyPlaylist,
    /** Error LostPlayingTrack. */
    Error_LostPlayingTrack,
    /** Error NotSupported. */
    Error_NotSupported,
    /** Error UnsupportOperation. */
    Error_UnsupportOperation,
    /** Error TimedOut. */
    Error_TimedOut,
    /** Error RemoteException. */
    Error_RemoteException,
    /** Error LicenseJustExpired. */
    Error_LicenseJustExpired,
    /** Error ExpiredLicense. */
    Error_ExpiredLicense,
    /** Error LicenseElapsed. */
    Error_LicenseElapsed,
    /** Error UnsupportLicense. */
    Error_UnsupportLicense,
    /** Error LicenseNotAcquired. */
    Error_LicenseNotAcquired,
    /** Error NoCountLicense. */
    Error_NoCountLicense,
    /** Error NotYetActiveLicence. */
    Error_NotYetActiveLicence,
    /** Error InvalidLicense. */
    Error_InvalidLicense,
    /** Error UnsupportFormat. */
    Error_UnsupportFormat,
    /** Error UnsupportCodec. */
    Error_UnsupportCodec,
    /** Error UnsupportEncryption. */
    Error_UnsupportEncryption,
    /** Error UnsupportEMPRLicense. */
    Error_UnsupportEMPRLicense,
    /** Error UnsupportFormatSize. */
    Error_UnsupportFormatSize,
    /** Error NWClient. */
    Error_NWClient,
    /** Error NWTimedOut. */
    Error_NWTimedOut,
    /** Error NWServer. */
    Error_NWServer,
    /** Error NWConnection. */
    Error_NWConnection,
    /** Error NWSSLConnec. */
    Error_NWSSLConnec,
    /** Error NWCert. */
    Error_NWCert,
    /** Error NWCACert. */
    Error_NWCACert,
    /** Error NWCRL. */
    Error_NWCRL,
    /** Error Transport. */
    Error_Transport,
    /** Error NoHdmiOutputLicense. */
    Error_NoHdmiOutputLicense,
    /** Error NoTvOutputLicense. */
    Error_NoTvOutputLicense,
    /** Error LicenseUnsupportOperation. */
    Error_LicenseUnsupportOperation,
    /** Error AudioOutputProtection. */
    Error_AudioOutputProtection;

    /**
     * @return Whether this result is an error (anything but {@link #Success})
     */
    public boolean isError() {
        return this != Success;
    }

    /**
     * @return Whether the request was cancelled; none of the results above is a cancel
     */
    public boolean isCancel() {
        return false;
    }
}

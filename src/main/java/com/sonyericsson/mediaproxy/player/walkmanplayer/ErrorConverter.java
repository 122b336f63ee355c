/*
 * Translates a Walkman MediaError into two integer codes, a general one and a more specific extra
 * one, each picked by a switch over the enum constant; the class holds no state and only offers
 * static helpers.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import com.draratro.walkman.media.MediaError;

class ErrorConverter {
    private ErrorConverter() {
    }

    static int getErrorCode(MediaError error) {
        // Only Error_RemoteException gives 100; every other constant falls through to 1, and a
        // null error throws NullPointerException from the enum switch.
        switch (error) {
            case Error_RemoteException:
                return 100;
            default:
                return 1;
        }
    }

    static int getExtraErrorCode(MediaError error) {
        // Related failures share one code, e.g. Error_NWTimedOut and Error_NWCert both give -1003,
        // and all three expired or elapsed license cases give -1085.
        switch (error) {
            case Error_IO:
            case Error_OpenTrack:
            case Error_CursorUnavailable:
            case Error_InvalidTrack:
            case Error_InvalidFormat:
            case Error_NoMediaData:
                return -1004;
            case Error_LicenseJustExpired:
            case Error_ExpiredLicense:
            case Error_LicenseElapsed:
                return -1085;
            case Error_UnsupportLicense:
            case Error_LicenseNotAcquired:
            case Error_NoCountLicense:
            case Error_NotYetActiveLicence:
            case Error_InvalidLicense:
                return -1084;
            case Error_UnsupportFormat:
            case Error_UnsupportCodec:
            case Error_UnsupportEncryption:
            case Error_UnsupportEMPRLicense:
            case Error_UnsupportFormatSize:
                return -1010;
            case Error_NWClient:
            case Error_NWTimedOut:
            case Error_NWServer:
            case Error_NWConnection:
            case Error_NWSSLConnec:
            case Error_NWCert:
            case Error_NWCACert:
            case Error_NWCRL:
                return -1003;
            case Error_Transport:
                return -1005;
            case Error_NoHdmiOutputLicense:
            case Error_NoTvOutputLicense:
            case Error_LicenseUnsupportOperation:
            case Error_AudioOutputProtection:
                return -1082;
            // Any constant not listed gets Integer.MIN_VALUE, a value distinct from every mapped
            // code above.
            default:
                return Integer.MIN_VALUE;
        }
    }
}

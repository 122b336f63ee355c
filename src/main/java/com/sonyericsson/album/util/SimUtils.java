package com.sonyericsson.album.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * SIM card utilities.
 */
public class SimUtils {
    /**
     * MCCs 310 and 311 are treated as the USA. They are stored as strings to match the first three
     * characters of the operator.
     */
    private static final Set<String> MCC_USA;
    static {
        MCC_USA = new HashSet<String>();
        MCC_USA.add("310");
        MCC_USA.add("311");
    }

    private SimUtils() {
    }

    /**
     * This method checks whether the SIM card is ready and then returns based on the
     * SIM card mcc(mobile country code): true if the MCC value is either 310 or 311
     * (which is USA), else false. If the mcc can not be read, the default value is returned.
     *
     * @param context      Application context to access system services.
     * @param defaultValue value returned when the mcc can not be read.
     * @return             true if MCC is 310 or 311 (which is USA), false if it is another MCC,
     *                     else the default value.
     */
    public static boolean isMccForUsa(Context context, boolean defaultValue) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is read only when the SIM is READY. Any other state, including PIN locked,
        // returns defaultValue.
        if (isSimReady(context)) {
            String operator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(operator)) {
                int operatorLen = operator.length();
                // An operator is a 3-digit MCC plus a 2- or 3-digit MNC, so length 5 or 6. For
                // example, "31041" gives mcc "310". Any other length returns defaultValue.
                if (operatorLen == 5 || operatorLen == 6) {
                    // The mcc is the first three characters
                    String mcc = operator.substring(0, 3);
                    return MCC_USA.contains(mcc);
                }
            }
        }
        return defaultValue;
    }

    private static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int slotState = telephonyManager.getSimState();
        boolean ready = false;
        // Only READY counts here. This is stricter than isSimAvailable.
        switch (slotState) {
            case TelephonyManager.SIM_STATE_READY:
                ready = true;
                break;
            default:
                break;
        }
        return ready;
    }


    /**
     * It checks whether SIM in good state, that means available or not.
     *
     * @param context to access system services.
     * @return true if SIM is in good state, else returns false.
     */
    public static boolean isSimAvailable(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isSimAvailable = false;
        int slotState = telephonyManager.getSimState();
        // A present but locked or unknown SIM counts as available. Only ABSENT and states not
        // listed here give false.
        switch (slotState) {
            case TelephonyManager.SIM_STATE_READY:
                isSimAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                isSimAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                isSimAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                isSimAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                isSimAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                isSimAvailable = false;
                break;
            default:
                isSimAvailable = false;
                break;
        }
        return isSimAvailable;
    }
}

/*
 * Models a server error response whose error key holds a list of errors, each with a code, a
 * message and a key. Every public getter and log read only the first error in that list, so any
 * further entries are ignored.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.debug.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The PlayMemories Online server model representation of an error response.
 */
public class ErrorResponse {

    /** Class to handle individual errors */
    private static class Error {
        @SerializedName("code")
        private String mCode;

        @SerializedName("message")
        private String mMessage;

        /**
         * The JSON key field is exposed as the parameter and is logged as the faulty parameter.
         */
        @SerializedName("key")
        private String mParameter;

        String getCode() {
            return mCode;
        }

        String getMessage() {
            return mMessage;
        }

        String getParameter() {
            return mParameter;
        }
    }

    @SerializedName("error")
    private final List<Error> mErrors = new ArrayList<Error>();

    /**
     * Each getter reads index 0, so the list must hold at least one error; on an empty list,
     * get(0) throws IndexOutOfBoundsException.
     */
    public String getParameter() {
        return mErrors.get(0).getParameter();
    }

    public String getMessage() {
        return mErrors.get(0).getMessage();
    }

    public String getCode() {
        return mErrors.get(0).getCode();
    }

    /**
     * Log error response.
     */
    public void log() {
        // The code is always logged, while the parameter and message lines are written only when
        // those values are non-null.
        Logger.e("Error code:" + mErrors.get(0).getCode());
        if (mErrors.get(0).getParameter() != null) {
            Logger.e("Faulty parameter: " + mErrors.get(0).getParameter());
        }
        if (mErrors.get(0).getMessage() != null) {
            Logger.e("Error message: " + mErrors.get(0).getMessage());
        }
    }

}

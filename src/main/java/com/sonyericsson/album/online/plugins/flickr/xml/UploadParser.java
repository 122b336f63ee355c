/*
 * Reads an XML upload response with a pull parser, storing the status of the rsp element, the text
 * of the photoid element and the code and msg attributes of the err element. The getters only
 * return these values after parse has run; before that they give null, or false for isError. The
 * input stream is closed in a finally block, so it is released even when parsing throws.
 */
package com.sonyericsson.album.online.plugins.flickr.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadParser {

    private String mPhotoId;
    private String mStatus;
    private boolean mIsError = false;
    private boolean mIsInPhotoIdTag = false;
    private String mErrCode;
    private String mErrMsg;
    private static final String ERR_CODE_PARAM = "code";
    private static final String ERR_MSG_PARAM = "msg";
    private static final String PHOTO_ID_TAG = "photoid";
    private static final String ERR_TAG = "err";
    private static final String RSP_TAG = "rsp";
    private static final String STAT_PARAM = "stat";
    private static final String STAT_OK_VALUE = "ok";

    public void parse(final InputStream responseIs) throws IOException, XmlPullParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(responseIs, "UTF-8");
            int eventType = xpp.getEventType();

            String tagName;
            String tagValue;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, which is why every equals check below comes
                // after the START_TAG test and is skipped by short-circuit.
                tagName = xpp.getName();
                tagValue = xpp.getText();
                if (eventType == XmlPullParser.START_TAG && tagName.equals(RSP_TAG)) {
                    mStatus = xpp.getAttributeValue(null, STAT_PARAM);
                    // Any stat value other than "ok", such as "fail", marks the response as an
                    // error.
                    if (!mStatus.equals(STAT_OK_VALUE)) {
                        mIsError = true;
                    }

                }  else if (eventType == XmlPullParser.START_TAG && tagName.equals(PHOTO_ID_TAG)) {
                    // The flag makes the next TEXT event the photo id, and clearing it there keeps
                    // later text from overwriting that id.
                    mIsInPhotoIdTag = true;

                } else if (eventType == XmlPullParser.START_TAG && tagName.equals(ERR_TAG)) {
                    mErrCode = xpp.getAttributeValue(null, ERR_CODE_PARAM);
                    mErrMsg = xpp.getAttributeValue(null, ERR_MSG_PARAM);

                } else if (eventType == XmlPullParser.TEXT && mIsInPhotoIdTag) {
                    mPhotoId = tagValue;
                    mIsInPhotoIdTag = false;
                }
                eventType = xpp.next();
            }
        } finally {
            if (responseIs != null) {
                responseIs.close();
            }
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public String getErrorCode() {
        return mErrCode;
    }

    public String getErrorMsg() {
        return mErrMsg;
    }

    public boolean isError() {
        return mIsError;
    }
}

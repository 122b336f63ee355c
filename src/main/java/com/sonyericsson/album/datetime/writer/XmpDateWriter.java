/*
 * Writes a new date into the XMP packet of a JPEG and keeps the source's other XMP properties.
 * writeDateTime reads the source's XMP, or starts an empty packet when there is none. It sets
 * xmp:CreateDate and photoshop:DateCreated to one value built by toXmpDate and serializes the
 * packet. JpegXmpRewriter then copies the source image into the temporary file with that packet.
 * Any failure is logged and reported as false.
 */
package com.sonyericsson.album.datetime.writer;

import android.content.Context;

import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPDateTime;
import com.adobe.xmp.XMPDateTimeFactory;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.datetime.DateTimeMetadata;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Writes the date and time into the XMP packet of a JPEG: xmp:CreateDate and
 * photoshop:DateCreated. Other XMP properties of the source are kept. The source is read and the
 * rewritten JPEG goes to the temporary file.
 */
public class XmpDateWriter implements IDateTimeWriter {

    private static final String TAG = "XmpDateWriter";

    private static final String PROPERTY_CREATE_DATE = "CreateDate";

    private static final String PROPERTY_DATE_CREATED = "DateCreated";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeDateTime(Context context, File srcFile, File dstFile,
            DateTimeMetadata dateTimeMetadata) {
        OutputStream out = null;
        try {
            String xml = Imaging.getXmpXml(srcFile);
            XMPMeta meta = xml == null ? XMPMetaFactory.create()
                    : XMPMetaFactory.parseFromString(xml);
            XMPDateTime date = toXmpDate(dateTimeMetadata);
            meta.setPropertyDate(XMPConst.NS_XMP, PROPERTY_CREATE_DATE, date);
            meta.setPropertyDate(XMPConst.NS_PHOTOSHOP, PROPERTY_DATE_CREATED, date);
            String newXml = XMPMetaFactory.serializeToString(meta,
                    new SerializeOptions().setOmitPacketWrapper(true));

            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            // The image segments are read from the source file, so the earlier content of the
            // temporary file plays no part in the result.
            new JpegXmpRewriter().updateXmpXml(srcFile, out, newXml);
            // Flushing here lets a write error reach the catch and return false, while a failure
            // in the later close is only logged.
            out.flush();
            return true;
        } catch (ImageReadException | ImageWriteException | XMPException | IOException
                | RuntimeException e) {
            // RuntimeException is caught as well, so a malformed packet or another runtime failure
            // yields false instead of propagating to the caller.
            Log.w(TAG, "Could not write XMP date into " + dstFile.getAbsolutePath(), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not close " + dstFile.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * The date in the zone of the metadata's offset, or in the device's zone when the offset is
     * unknown.
     */
    private static XMPDateTime toXmpDate(DateTimeMetadata dateTimeMetadata) {
        long offset = dateTimeMetadata.getTimeOffset();
        // The offset is used in milliseconds, the unit SimpleTimeZone takes. For example, an
        // offset of 32400000 with a UTC time of 03:30:45 gives the calendar 12:30:45 at +09:00,
        // and the XMP date keeps that zone.
        TimeZone zone = offset == DateTimeMetadata.INVALID_OFFSET_TIME ? TimeZone.getDefault()
                : new SimpleTimeZone((int) offset, "");
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(dateTimeMetadata.getUtcTime());
        return XMPDateTimeFactory.createFromCalendar(calendar);
    }
}

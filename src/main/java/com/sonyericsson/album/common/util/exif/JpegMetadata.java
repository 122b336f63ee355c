package com.sonyericsson.album.common.util.exif;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRationals;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The EXIF metadata of a JPEG file, read once and then changed field by field; the changes are
 * written by {@link #rewrite(File, OutputStream, boolean)} into a copy of the file.
 */
public class JpegMetadata {

    private final JpegImageMetadata mOriginal;

    private final TiffOutputSet mOutputSet;

    /**
     * Reads the metadata of a JPEG file.
     *
     * @param file the JPEG file.
     * @throws ImageReadException if the file cannot be parsed.
     * @throws IOException if the file cannot be read.
     */
    public JpegMetadata(File file) throws ImageReadException, IOException {
        this(Imaging.getMetadata(file), file.toString());
    }

    /**
     * Reads the metadata of a JPEG stream.
     *
     * @param stream the JPEG data; the caller closes it.
     * @throws ImageReadException if the data cannot be parsed.
     * @throws IOException if the stream cannot be read.
     */
    public JpegMetadata(InputStream stream) throws ImageReadException, IOException {
        this(Imaging.getMetadata(stream, null), "stream");
    }

    private JpegMetadata(ImageMetadata metadata, String source) throws ImageReadException {
        mOriginal = metadata instanceof JpegImageMetadata ? (JpegImageMetadata) metadata : null;
        TiffImageMetadata exif = mOriginal != null ? mOriginal.getExif() : null;
        TiffOutputSet outputSet = null;
        if (exif != null) {
            try {
                outputSet = exif.getOutputSet();
            } catch (ImageWriteException e) {
                throw new ImageReadException("Unusable EXIF in " + source, e);
            }
        }
        mOutputSet = outputSet != null ? outputSet : new TiffOutputSet();
    }

    /**
     * Tells if the file had EXIF metadata when it was read.
     *
     * @return true if there was EXIF metadata.
     */
    public boolean hasMetadata() {
        return mOriginal != null && mOriginal.getExif() != null;
    }

    /**
     * Gets a field as it was read from the file, not changed by {@code set}.
     *
     * @param tag the tag.
     * @return the field, or null if the file did not have it.
     * @throws ImageReadException if the metadata cannot be searched.
     */
    public TiffField getOriginalInputField(TagInfo tag) throws ImageReadException {
        if (mOriginal == null || mOriginal.getExif() == null) {
            return null;
        }
        TiffImageMetadata exif = mOriginal.getExif();
        for (TiffDirectory directory : exif.contents.directories) {
            if (directory.type == tag.directoryType.directoryType
                    || tag.directoryType == TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN) {
                TiffField field = directory.findField(tag);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private TiffOutputDirectory directoryFor(TagInfo tag) throws ImageWriteException {
        mOutputSet.removeField(tag);
        TiffDirectoryType type = tag.directoryType;
        if (type == TiffDirectoryType.EXIF_DIRECTORY_GPS) {
            return mOutputSet.getOrCreateGPSDirectory();
        } else if (type == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD
                || type == TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN) {
            return mOutputSet.getOrCreateExifDirectory();
        }
        return mOutputSet.getOrCreateRootDirectory();
    }

    /**
     * Sets a text field, replacing any value it had.
     *
     * @param tag the tag.
     * @param value the value.
     * @throws ImageWriteException if the value cannot be stored.
     */
    public void set(TagInfoAscii tag, String value) throws ImageWriteException {
        directoryFor(tag).add(tag, value);
    }

    /**
     * Sets a short field, replacing any value it had.
     *
     * @param tag the tag.
     * @param value the value.
     * @throws ImageWriteException if the value cannot be stored.
     */
    public void set(TagInfoShort tag, short value) throws ImageWriteException {
        directoryFor(tag).add(tag, value);
    }

    /**
     * Sets a rational numbers field, replacing any value it had.
     *
     * @param tag the tag.
     * @param value the values.
     * @throws ImageWriteException if the value cannot be stored.
     */
    public void set(TagInfoRationals tag, RationalNumber... value) throws ImageWriteException {
        directoryFor(tag).add(tag, value);
    }

    /**
     * Writes the image of a file with the changed metadata to a stream.
     *
     * @param file the JPEG file the image data is read from.
     * @param out the stream to write to.
     * @param skipLossy true to copy the existing metadata segments as they are and only replace
     *            the EXIF segment (lossless), false to rewrite all EXIF data.
     * @throws ImageReadException if the file cannot be parsed.
     * @throws ImageWriteException if the metadata cannot be written.
     * @throws IOException if reading or writing fails.
     */
    public void rewrite(File file, OutputStream out, boolean skipLossy)
            throws ImageReadException, ImageWriteException, IOException {
        if (skipLossy) {
            new ExifRewriter().updateExifMetadataLossless(file, out, mOutputSet);
        } else {
            new ExifRewriter().updateExifMetadataLossy(file, out, mOutputSet);
        }
    }
}

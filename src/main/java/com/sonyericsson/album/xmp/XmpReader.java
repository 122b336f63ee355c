package com.sonyericsson.album.xmp;

import android.net.Uri;
import android.text.TextUtils;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.IteratorOptions;
import com.sonyericsson.album.common.logging.Log;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

import java.io.File;
import java.io.IOException;

/**
 * Reads properties of the XMP packet embedded in an image file.
 */
public class XmpReader {

    private static final String TAG = "XmpReader";

    private static final String FILE_SCHEME = "file";

    private final XMPMeta mMeta;

    private XmpReader(XMPMeta meta) {
        mMeta = meta;
    }

    /**
     * Registers a namespace so that paths can name its properties with a prefix.
     *
     * @param namespace the namespace uri.
     * @param suggestedPrefix the wanted prefix, without colon.
     * @return the prefix to use in paths, colon included (another one if the wanted prefix is
     *         taken), or null if the namespace could not be registered.
     */
    public static String registerNamespace(String namespace, String suggestedPrefix) {
        try {
            return XMPMetaFactory.getSchemaRegistry().registerNamespace(namespace,
                    suggestedPrefix);
        } catch (XMPException e) {
            Log.w(TAG, "Could not register " + namespace, e);
            return null;
        }
    }

    /**
     * Reads the XMP packet of an image.
     *
     * @param uri the file path or file uri of the image.
     * @return the reader, or null if the image cannot be read or holds no XMP.
     */
    public static XmpReader createXmpReader(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Uri parsed = Uri.parse(uri);
        String path = FILE_SCHEME.equals(parsed.getScheme()) ? parsed.getPath() : uri;
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            String xml = Imaging.getXmpXml(file);
            if (xml == null) {
                return null;
            }
            return new XmpReader(XMPMetaFactory.parseFromString(xml));
        } catch (ImageReadException | IOException | XMPException | RuntimeException e) {
            Log.w(TAG, "Could not read XMP of " + path, e);
            return null;
        }
    }

    /**
     * Tells whether the packet holds any property of a namespace.
     *
     * @param namespace the namespace uri.
     * @return true if it does.
     */
    public boolean hasNamespace(String namespace) {
        try {
            return mMeta.iterator(namespace, null, null).hasNext();
        } catch (XMPException e) {
            return false;
        }
    }

    /**
     * Reads a property as text.
     *
     * @param namespace the namespace uri.
     * @param path the property path, e.g. "prefix:Name".
     * @return the value, or null if absent.
     */
    public String getPropertyString(String namespace, String path) {
        try {
            return mMeta.getPropertyString(namespace, path);
        } catch (XMPException e) {
            return null;
        }
    }

    /**
     * Reads a property as an integer.
     *
     * @param namespace the namespace uri.
     * @param path the property path.
     * @return the value, or null if absent or not an integer.
     */
    public Integer getPropertyInteger(String namespace, String path) {
        try {
            return mMeta.getPropertyInteger(namespace, path);
        } catch (XMPException e) {
            return null;
        }
    }

    /**
     * Reads a property as a float.
     *
     * @param namespace the namespace uri.
     * @param path the property path.
     * @return the value, or null if absent or not a number.
     */
    public Float getPropertyFloat(String namespace, String path) {
        try {
            Double value = mMeta.getPropertyDouble(namespace, path);
            return value == null ? null : value.floatValue();
        } catch (XMPException e) {
            return null;
        }
    }

    /**
     * Reads a property as a boolean.
     *
     * @param namespace the namespace uri.
     * @param path the property path.
     * @return the value, or null if absent or not a boolean.
     */
    public Boolean getPropertyBoolean(String namespace, String path) {
        try {
            return mMeta.getPropertyBoolean(namespace, path);
        } catch (XMPException e) {
            return null;
        }
    }

    /**
     * Iterates over the leaf properties below one item of an array property.
     *
     * @param namespace the namespace uri.
     * @param path the path of the array.
     * @param index the item, counted from 1.
     * @return the iterator (empty if the item does not exist), or null if the path is invalid.
     */
    public XMPIterator getChildIterator(String namespace, String path, int index) {
        try {
            return mMeta.iterator(namespace, path + "[" + index + "]",
                    new IteratorOptions().setJustLeafnodes(true));
        } catch (XMPException e) {
            return null;
        }
    }
}

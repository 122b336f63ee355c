package com.sonyericsson.scenic.obj.loader;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads resources from either data directory or bundle depending on how they are defined in the XML
 * file. To load from data dir just omit the '/' prefix in the XML file.
 */
public class ResourceLoader {

    /**
     * Defines that the resource type is just a raw resource which has no defined type.
     */
    public static int TYPE_RAW = 0;

    /**
     * Resource type xml.
     */
    public static int TYPE_XML = 1;

    private Context mContext;

    /**
     * Constructor.
     * 
     * @param context The context where the resources are used.
     */
    public ResourceLoader(Context context) {
        super();

        mContext = context;
    }

    /**
     * Returns the extension of the Url.
     * 
     * @param str The Url.
     * @return String of the extension, or null if none.
     */
    public static String parseUrlExt(String str) {
        // Examples: "models/ship.obj#hull" gives "obj", "tex.png" gives "png", and a name with no
        // dot gives null.
        String ext = null;
        int index = str.lastIndexOf('#');
        if (index == -1) {
            index = str.lastIndexOf('.');
            if (index != -1) {
                ext = str.substring(index + 1);
            }
        } else {
            int i = index - 1;
            while (i >= 0 && str.charAt(i) != '.') {
                i--;
            }
            if (i >= 0) {
                ext = str.substring(i + 1, index);
            }
        }
        return ext;
    }

    /**
     * Removes the #param.
     * 
     * @param str The Url as String.
     * @return String containing the Url.
     */
    public static String parseUrlItem(String str) {
        // Example: "ship.obj#hull" gives "ship.obj". Without '#' the string comes back unchanged.
        int index = str.lastIndexOf('#');
        return index != -1 ? str.substring(0, index) : str;
    }

    /**
     * Gets only the #param.
     * 
     * @param str The Url as String.
     * @return The #param as String,
     */
    public static String parseUrlParameter(String str) {
        int index = str.lastIndexOf('#');
        // Returns null when there is no '#'.
        return index != -1 ? str.substring(index + 1) : null;
    }

    /**
     * Parses the construction of the filename so as to load trough the correct DataReference.
     * 
     * @param url The Url as String.
     * @param parser ResourceParser used.
     * @return True if OK, otherwise false.
     */
    public boolean load(String url, ResourceParser parser) {
        DataReference ref = createDataReference(url);
        // No reference found means false, and the parser is never called.
        return ref != null ? parser.parseData(ref) : false;
    }

    /**
     * Create a DataReference for a resource.
     * 
     * @param url The url for the resource.
     * @return A DataReference.
     */
    public DataReference createDataReference(String url) {
        // Lookup order is resources, then assets, then files. The first hit wins, so a resource
        // with the same name shadows an asset or file.
        DataReference result = tryLoadResource(url);
        if (result == null) {
            result = tryLoadAsset(url);
        }
        if (result == null) {
            result = tryLoadData(url);
        }
        return result;
    }

    /**
     * Create a data reference for an default package resource.
     * 
     * @param id Resource id
     * @return DataReferenceResoure
     */
    public DataResourceReference createDataReference(int id) {
        return new DataResourceReference(mContext.getResources(), id);
    }

    /**
     * Gets the resource path relative to an resource.
     * 
     * @param relative The base path.
     * @param relpath The relative path.
     * @return The absolute path.
     */
    private String resolveRelativePath(String relative, String relpath) {
        // Only "./" paths are resolved against the base. Example: base "scenes/main.xml" with
        // "./tex.png" gives "scenes/tex.png". Any other path comes back unchanged.
        if (relpath.startsWith("./")) {
            relpath = relpath.substring(2);
            int index = relative.lastIndexOf('/');
            if (index == -1) {
                return relpath;
            } else {
                return relative.substring(0, index + 1) + relpath;
            }
        }

        return relpath;
    }

    /**
     * Create a new DataReference from a base URI.
     * 
     * @param relative Base path
     * @param relpath Relative path
     * @return DataReference computed from relative and relpath.
     */
    public DataReference createDataReference(String relative, String relpath) {
        String url = resolveRelativePath(relative, relpath);
        return createDataReference(url);
    }

    /**
     * Create a new DataReference from a another DataReference.
     * 
     * @param ref Previous DataReference for the path
     * @param relpath Relative path
     * @return DataReference computed from relative and relpath.
     */
    public DataReference createDataReference(DataReference ref, String relpath) {
        return createDataReference(ref.getUrl(), relpath);
    }

    /**
     * Load resource wrapper, using the DataResourceReference class.
     * 
     * @param url The resource url as String.
     * @return DataReference to the resource.
     */
    private DataReference tryLoadResource(String url) {
        Resources r;
        String id = null;
        String pckg = null;
        int rid = 0;

        // The resource name is the url up to its first dot. Example: "raw/ship.obj" looks up
        // "raw/ship". Since no type is given, the url must include it.
        int dotIndex = url.indexOf('.');
        id = dotIndex != -1 ? url.substring(0, dotIndex) : url;

        r = mContext.getResources();
        pckg = mContext.getPackageName();
        rid = r.getIdentifier(id, null, pckg);
        if (rid != 0) {
            try {
                // Opening the stream checks that the resource is readable. The stream is closed at
                // once; the returned reference opens its own later.
                InputStream is = r.openRawResource(rid);
                if (is != null) {
                    is.close();
                    // Found it.
                    return new DataResourceReference(url, pckg, r, rid);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Load asset wrapper. Tries to access an asset with the given name.
     * 
     * @param url The URI as a String.
     * @return Return a DataReference as an adapter for the stream.
     */
    private DataReference tryLoadAsset(String url) {
        try {
            String id = parseUrlItem(url);
            // The asset name leaves out the '#' parameter, but the reference keeps the full url.
            InputStream is = mContext.getAssets().open(id);
            if (is != null) {
                is.close();
                // Found it.
                return new DataAssetReference(url, mContext.getAssets());
            }
        } catch (IOException e) {
            // Asset not found.
        }
        return null;
    }

    /**
     * Load data resource wrapper, using the DataFileReference class.
     * 
     * @param url The resource url as String.
     * @return DataReference to the resource.
     */
    private DataReference tryLoadData(String url) {
        String filename = parseUrlItem(url);
        File f;
        // Without a leading '/' the file is looked up in the app's files directory. With one, the
        // url is taken as an absolute path.
        if (!url.startsWith("/")) {
            File filesDir = mContext.getFilesDir();
            // If the files directory does not exist, nothing is looked up and null follows.
            if (filesDir.exists()) {
                String filesPath = filesDir.getAbsolutePath() + "/" + filename;
                f = new File(filesPath);
            } else {
                f = null;
            }
        } else {
            f = new File(filename);
        }

        if (f != null && f.exists()) {
            return new DataFileReference(f, url);
        }

        return null;
    }
}

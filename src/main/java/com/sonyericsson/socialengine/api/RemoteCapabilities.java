/*
 * Holds a Gson-serialisable description of supported paths, their params and API class names,
 * under the keys paths, subPaths, params and apis. convert turns this description into the same
 * NewCapabilities.ParseResult shape that parseXml produces, so getSupportedPathsAndApis can
 * consume it.
 */
package com.sonyericsson.socialengine.api;

import com.google.gson.repackaged.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RemoteCapabilities {

    public static class Param {
        @SerializedName("param")
        public String mName;
        @SerializedName("isSupported")
        public boolean mSupported;

        public Param(String name, boolean supported) {
            mName = name;
            mSupported = supported;
        }
    }

    public static class Supported {
        @SerializedName("path")
        public String mPath;
        @SerializedName("params")
        public List<Param> mParams = new ArrayList<Param>();
        @SerializedName("subPaths")
        public List<Supported> mSupportedList = new ArrayList<RemoteCapabilities.Supported>();

        public Supported(String path) {
            mPath = path;
        }

        /**
         * Keeps, in list order, the names whose flag is true; for example, params (a, true) and
         * (b, false) give [a].
         */
        public List<String> getSupportedParams() {
            List<String> supportedParams = new ArrayList<String>();
            for (Param p : mParams) {
                if (p.mSupported) {
                    supportedParams.add(p.mName);
                }
            }
            return supportedParams;
        }
    }

    /**
     * Holds the top-level paths, and each Supported nests its own sub-paths under subPaths.
     */
    @SerializedName("paths")
    private List<Supported> mSupportedList = new ArrayList<RemoteCapabilities.Supported>();
    @SerializedName("apis")
    private List<String> mApiList = new ArrayList<String>();

    public List<Supported> getSupported() {
        return mSupportedList;
    }

    public void addSupportedPath(String path) {
        mSupportedList.add(new Supported(path));
    }

    public List<String> getApiList() {
        return mApiList;
    }

    public void addApi(String api) {
        mApiList.add(api);
    }

    /**
     * Adds supp as a child of node and then recurses, so the sub-path hierarchy is copied
     * depth-first with only path names set on the new nodes.
     */
    private NewCapabilities.Node conv(NewCapabilities.Node node, Supported supp) {
        NewCapabilities.Node newNode = node.addChild(supp.mPath);
        for (Supported s : supp.mSupportedList) {
            conv(newNode, s);
        }
        return newNode;
    }

    /**
     * Converts the supported paths and api class names to a parse result tree.
     */
    public NewCapabilities.ParseResult convert() {
        NewCapabilities.Node node = new NewCapabilities.Node(null);
        for (Supported s : mSupportedList) {
            conv(node, s);
        }
        // always add meta path to tree for any application
        Supported metaS = new Supported(PluginProviderApi.META_DATA);
        // META_DATA is appended after the listed paths on every call.
        conv(node, metaS);
        List<Class<?>> apiClasses = new ArrayList<Class<?>>();

        // The first unknown name ends the loop, so names after it are not loaded while earlier
        // ones are kept. The list may end up empty, and the classes are not checked for the Api
        // annotation.
        try {
            for (String apiLevel : mApiList) {
                Class<?> cls = Class.forName(apiLevel);
                apiClasses.add(cls);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return new NewCapabilities.ParseResult(node, apiClasses);
    }
}

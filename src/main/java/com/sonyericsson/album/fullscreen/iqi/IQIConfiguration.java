/*
 * Detects which image quality improvement level the device supports, loads its binary parameter
 * files and turns the parsed values into shader choices, uniforms and a 3D texture on a Material.
 * The singleton constructor picks the version from system properties. loadParameterFiles must run
 * before any method that needs the default set, because getDefaultParameterSet throws until the
 * base file is stored in the shared path-keyed map. Per-photo sets come from a mapping list that
 * matches a photo's model, ISO and flash to extra parameter files held in the same map.
 * setShaderLoadResult records the shader outcome and refreshes the cached enabled state. The
 * static map and the mapping list are guarded by mSync.
 */
package com.sonyericsson.album.fullscreen.iqi;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.os.SystemPropertiesProxy;
import android.provider.Settings;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.iqi.parameters.IQIMapping;
import com.sonyericsson.album.fullscreen.iqi.parameters.IQIMappingList;
import com.sonyericsson.album.fullscreen.iqi.parameters.IQIMappingParser;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.util.CustomUniform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface to the Image Quality Improver.
 * Reads the device specific parameterization data and sets the shader specific stuff.
 */
public final class IQIConfiguration {

    static final String IQI2_FRAG_SHADER_NAME = "iqi2.frag";

    private static final String BE2_PHOTO_PATH = "/system/etc/be2_album";
    static final String BREAKOPT3_FRAG_SHADER_NAME = "breakopt3.frag";
    private static final String SWIQI2_MODE = "com.velnenor.swiqi2_mode";

    private static final String BE_PHOTO_PATH = "/system/etc/be_album";

    private static final String SWIQI3_SUPPORTED = "ro.service.swiqi3.supported";
    private static final String SWIQI2_SUPPORTED = "ro.service.swiqi2.supported";
    private static final String SWIQI_SUPPORTED = "ro.service.swiqi.supported";
    private static final String SWIQI3_ENABLED = "persist.service.swiqi3.enable";
    private static final String SWIQI2_ENABLED = "persist.service.swiqi2.enable";
    private static final String SWIQI_ENABLED = "persist.service.swiqi.enable";
    private static final String SWIQI_XRFM_SUPPORTED = "ro.service.xrfm.supported";
    // XRFM mode is a number, 2 = ViViD
    private static final String SWIQI_XRFM_MODE = "persist.service.xrfm.mode";

    /**
     * Directory that mapped parameter file names are resolved against in
     * getIntelligentIQIParameterFilePath.
     */
    private static final String IIQI_MAPPING_DIR = "/system/etc";
    private static final String IIQI_MAPPING_FILE = "/system/etc/be2_album_mapping";

    /**
     * getProductName puts this in place of a photo's model name when that name equals this
     * device's model, so a mapping can refer to the current device without naming it.
     */
    private static final String MODEL_MATCH = "#";
    private static final int XRFM_VIVID_MODE = 2;

    private static final String CM4_ON = "cm4on";
    private static final String TEXTURE_3D = "s_tex3d";
    private static final String LUT_DIVIDE_RATIO = "lut_divide_ratio";
    private static final String LUT_RESOLUTION = "lut_resolution";

    /**
     * The off value, compared against the on/off switches read from the parameter files.
     */
    private static final int FALSE = 0;
    /**
     * Record IDs in the IQI1 parameter file; readIQIFile stores most of them in a field, and reads
     * but discards 1000, 2008 and 2009.
     */
    private static final int GENERAL_HIGH_QUALITY = 1000;
    private static final int CE0_CTL = 2000;
    private static final int CE1_DCT_ON = 2001;
    private static final int CE1_DCT_GAIN = 2002;
    private static final int CE1_DCT_START = 2003;
    private static final int CE1_DCT_MIN = 2004;
    private static final int CE1_DCT_MAX = 2005;
    private static final int CE1_YGAMMA_SEL = 2006;
    private static final int CE1_YGAMMA_GAIN = 2007;
    private static final int CE1_APL_MODE = 2008;
    private static final int CE1_SPECIFIED_APL = 2009;

    /**
     * The max-gain IDs run V_POS 5001, U_POS 5002, V_NEG 5003, U_NEG 5004; readIQIFile matches
     * them by value, so their declaration order has no effect.
     */
    private static final int CM0_CTL = 5000;
    private static final int CM1_MAXGAIN_U_NEG = 5004;
    private static final int CM1_MAXGAIN_V_NEG = 5003;
    private static final int CM1_MAXGAIN_U_POS = 5002;
    private static final int CM1_MAXGAIN_V_POS = 5001;
    private static final int SF0_CTL = 6000;
    private static final int SF1_FH_CLEVEL = 6001;
    private static final int SF1_FH_GAIN = 6002;
    private static final int SF1_FL_CLEVEL = 6003;
    private static final int SF1_FL_GAIN = 6004;

    static final String CSNULL_VERT_SHADER_NAME = "csnull.vert";
    static final String CM4_CSNULL_VERT_SHADER_NAME = "csnull_cm4.vert";
    static final String CM4_FRAG_SHADER_NAME = "iqi2_cm4.frag";
    static final String UNSHARPMASK_FRAG_SHADER_NAME = "unsharpmask.frag";

    /**
     * Parsed parameter sets keyed by absolute file path: the base IQI1 or IQI2 file under its own
     * path, and each intelligent IQI file under its /system/etc path. The map is static, so it
     * lives beyond any single instance; it is read and written under mSync.
     */
    private static final Map<String, IQIParameterSet> mParameterFiles =
            new HashMap<String, IQIParameterSet>();

    //Synchronization when fiddling with data that might be modified from another thread
    private static final Object mSync = new Object();

    /**
     * Compared with a photo's model in getProductName.
     */
    private static final String PRODUCT_NAME = android.os.Build.MODEL;
    /**
     * Created once under the class lock in getInstance.
     */
    private static volatile IQIConfiguration sInstance = null;
    /**
     * Null until readIntelligentIQI parses the mapping file, and it stays null if that file cannot
     * be read.
     */
    private static IQIMappingList mMappingsForIntelligentIQI;
    /**
     * When non-null, configure2 uses it in place of any set passed in; readPresetParameters sets
     * it to null.
     */
    private static IQIParameterSet sPresetParameterSet = null;

    /**
     * Set by setShaderLoadResult; isIQISupported requires it to be true.
     */
    private boolean mIsShaderLoadedSuccessfully = false;
    private Version mCurrentIQIVersion = Version.NONE;
    /**
     * Cached result of isEnabled, refreshed only by isIQIEnabled(true); false until then.
     */
    private boolean mIsIQIEnabled = false;

    /**
     * Set as a side effect of isEnabled on XRFM devices; passed to mapping matching and reported
     * by toStringVersion.
     */
    private boolean mVividIqiEnabled = false;
    private final Context mContext;

    /**
     * Different versions of IQI.
     */
    public enum Version {
        /** No IQI*/
        NONE,
        /** IQI 1.0*/
        V1,
        /** IQI 2.x*/
        V2,
        /** IQI 3.x*/
        V3,
        /** XRFM*/
        XRFM,
    }

    /**
     * Checks the support properties in the order XRFM, V3, V2, V1, so a device that reports
     * several gets the first one listed. Without the SWIQI_SUPPORT dependency the version stays
     * NONE.
     */
    private IQIConfiguration(Context context) {
        // Keeps the application context, not the caller's, because the instance is held in a
        // static field for the life of the process.
        mContext = Preconditions.checkNotNull(context.getApplicationContext());

        if (DependencyManager.isAvailable(mContext, AlbumDependency.SWIQI_SUPPORT)) {
            if (SystemPropertiesProxy.getBoolean(SWIQI_XRFM_SUPPORTED, false)) {
                mCurrentIQIVersion = Version.XRFM;
            } else if (SystemPropertiesProxy.getBoolean(SWIQI3_SUPPORTED, false)) {
                mCurrentIQIVersion = Version.V3;
            } else if (SystemPropertiesProxy.getBoolean(SWIQI2_SUPPORTED, false)) {
                mCurrentIQIVersion = Version.V2;
            } else if (SystemPropertiesProxy.getBoolean(SWIQI_SUPPORTED, false)) {
                mCurrentIQIVersion = Version.V1;
            }
        }
        Logger.d("IQI version was read as " + mCurrentIQIVersion);
        // Clears any preset, so configure2 uses the set passed in or the default set.
        readPresetParameters();
    }

    /**
     * Singleton - this class is created on demand and loads all parameters and shader descriptions
     * from the various image quality files on the device.
     * @param context The context to base our application context on.
     * @return the active instance.
     */
    public static IQIConfiguration getInstance(Context context) {
        // Locking on every call stops two concurrent first calls from building two instances; only
        // the context from the first caller is kept.
        synchronized (IQIConfiguration.class) {
            if (sInstance == null) {
                sInstance = new IQIConfiguration(context);
            }
            return sInstance;
        }
    }

    /**
     * Copy the instants iqi paramaeter set's gamma curve into a provided array.
     *
     * @param parameterSet the parameter set to copy from, if null uses default.
     * @param destination the byte array to write the values to, must be size 1024
     */
    public void copyGammaCurve(IQIParameterSet parameterSet, byte[] destination) {
        // Any other length returns without copying and without an error, leaving destination
        // untouched.
        if (destination.length != 1024) {
            return;
        }
        if (parameterSet == null) {
            // getDefaultParameterSet throws IllegalStateException if the base file has not been
            // loaded yet.
            parameterSet = getDefaultParameterSet();
        }
        for (int i = 0; i < 1024; i++) {
            destination[i] = parameterSet.sGammaCurve[i];
        }
    }

    /**
     * Returns the ce parameters.
     *
     * @param parameterSet the parameter set from where we get the values, if null, default is used.
     * @return the ce parameter array of the parameter set.
     */
    public int[] getCeSettings(IQIParameterSet parameterSet) {
        if (parameterSet == null) {
            parameterSet = getDefaultParameterSet();
        }
        // Returns the stored array itself, so a caller that writes to it changes the cached
        // parameter set.
        return parameterSet.ce;
    }

    /**
     * Checks if the IQI has intelligent iqi mappings.
     *
     * @return true if number of mappings > 0.
     */
    public boolean hasIntelligentIQI() {
        boolean hasIntelligentIQI = false;
        synchronized (mSync) {
            // Null means the mapping file was never read; a parsed but empty list also counts as
            // no intelligent IQI.
            if (mMappingsForIntelligentIQI != null && mMappingsForIntelligentIQI.getNumMappings() > 0) {
                hasIntelligentIQI = true;
            }
        }
        return hasIntelligentIQI;
    }

    /**
     * Returns the number of intelligent iqi mappings.
     *
     * @return the number of intelligent iqi mappings, or -1 if no mappings are present.
     */
    public int getNumMappings() {
        // -1 tells an unread mapping file apart from a parsed file that has zero mappings.
        int result = -1;
        synchronized (mSync) {
            if (mMappingsForIntelligentIQI != null) {
                result = mMappingsForIntelligentIQI.getNumMappings();
            }
        }
        return result;
    }

    /*
     * Sets IQI1 uniforms in the shaders
     */
    public void configure1(Material material, ShaderProgram iqiProgram,
            ShaderProgram nullProgram, CustomUniform cuDct, CustomUniform cuYgamma,
            CustomUniform cuCm, CustomUniform cuSf,
            CustomUniform cuSfLevel, CustomUniform cuSize,
            int width, int height, boolean useIQI, boolean breakOpt) {

        IQIParameterSet parameterSet;
        // getDefaultParameterSet throws rather than returning null when nothing is loaded; a set
        // whose version is not V1 is rejected below.
        synchronized (mSync) {
            parameterSet = getDefaultParameterSet();
        }
        if (parameterSet == null) {
            throw new IllegalStateException("IQI not initialized - can't find the parameter file.");
        } else if (parameterSet.mVersion != Version.V1) {
            throw new IllegalStateException(
                    "Configuration called for IQI1, but that is not the active version.");
        } else {
            ShaderProgram shaderToApply;
            // The pass-through program is used when breakOpt is set, sf is off or useIQI is false;
            // the uniforms below still get neutral or real values either way.
            if (breakOpt || parameterSet.sf_on == FALSE || !useIQI) {
                shaderToApply = nullProgram;
            } else {
                shaderToApply = iqiProgram;
            }
            material.setShader(shaderToApply);

            // Raw values are scaled into shader units: the gain is divided by 256, and start, min
            // and max by 1024. So a gain of 256 becomes 1.0 and a start of 512 becomes 0.5, while
            // all zeros switch the DCT uniform off.
            if (parameterSet.ce_on == FALSE || parameterSet.dct_on == FALSE || !useIQI) {
                cuDct.setVector4(0f, 0f, 0f, 0f);
            } else {
                cuDct.setVector4(parameterSet.dct_gain / 256f, parameterSet.dct_start / 1024f,
                        parameterSet.dct_min / 1024f, parameterSet.dct_max / 1024f);
            }

            if (parameterSet.ce_on == FALSE || !useIQI) {
                cuYgamma.setFloat(0f);
            } else {
                // A ygamma_gain of 128 maps to 1.0.
                cuYgamma.setFloat(parameterSet.ygamma_gain / 128f);
            }

            if (parameterSet.cm_on == FALSE || !useIQI) {
                // Ones are the off values. When on, each max gain is divided by 128, so 128 gives
                // 1.0 and 192 gives 1.5.
                cuCm.setVector4(1f, 1f, 1f, 1f);
            } else {
                cuCm.setVector4(parameterSet.maxgain_u_pos / 128f,
                        parameterSet.maxgain_v_pos / 128f,
                        parameterSet.maxgain_u_neg / 128f,
                        parameterSet.maxgain_v_neg / 128f);
            }

            if (parameterSet.sf_on == FALSE || !useIQI) {
                // Zero gains with unit levels are the off values. When on, the gains are divided
                // by 128 and the clip levels by 256.
                cuSf.setVector2(0f, 0f);
                cuSfLevel.setVector2(1f, 1f);
            } else {
                cuSf.setVector2(parameterSet.fl_gain / 128f, parameterSet.fh_gain / 128f);
                cuSfLevel.setVector2(parameterSet.lclevel / 256f, parameterSet.hclevel / 256f);
            }

            // Packs the size and the size of one texel; a zero width or height gives an infinite
            // step.
            cuSize.setVector4(width, height, 1f / width, 1f / height);
        }
    }

    /**
     * Sets IQI2/IQI3 uniforms in the shaders.
     *
     * @param parameterSet the parameter set from where we get the values, if null, default is used.
     */
    public void configure2(IQIParameterSet parameterSet, Material material,
            ShaderProgram nullProgram, ShaderProgram lutProgram, ShaderProgram unsharpmaskProgram,
            CustomUniform cuDct, final CustomUniform cuYgamma, CustomUniform cuCmGain,
            CustomUniform cuCmOffset, CustomUniform cuCmRange, CustomUniform cuCmGain2,
            CustomUniform cuSf, CustomUniform cuSfLevel,
            CustomUniform nIQIOn,
            CustomUniform cuSize, int width, int height, boolean useIQI, boolean breakOpt) {

        // A preset replaces the argument entirely and skips the version checks below.
        if (sPresetParameterSet != null) {
            parameterSet = sPresetParameterSet;
        } else if (parameterSet != null
                && parameterSet.mVersion != Version.V2
                && parameterSet.mVersion != Version.V3
                && parameterSet.mVersion != Version.XRFM) {
            // A non-null set of the wrong version is a caller error and gives
            // IllegalArgumentException. A wrong default set below instead reflects the device
            // state and gives IllegalStateException.
            throw new IllegalArgumentException("Configuration parameters passed are not for " +
                    "the correct IQI version, got version " + parameterSet.mVersion +
                    " expecting version 2 or version 3/XRFM.");
        } else if (parameterSet == null) {
            // Throws IllegalStateException if loadParameterFiles has not stored the base file.
            parameterSet = getDefaultParameterSet();
            if (parameterSet.mVersion != Version.V2 && parameterSet.mVersion != Version.V3
                    && parameterSet.mVersion != Version.XRFM) {
                throw new IllegalStateException("Configuration called for IQI2/IQI3, but " +
                        "neither is the active version.");
            }
        }

        // Use the cm4 lut shader if we have a lut and the version is XRFM
        if (parameterSet.cm4_lut_data == null || lutProgram == null || mCurrentIQIVersion != Version.XRFM) {
            // A missing LUT, a missing LUT program or a non-XRFM device each select the plain
            // program and zero cm4on.
            material.setShader(nullProgram);
            material.getCustomUniform(CM4_ON).setVector4(0f, 0f, 0f, 0f);
        } else {
            material.setShader(lutProgram);
            // Removes any texture bound under the same name by an earlier call before the new one
            // is added at the end.
            material.removeTexture(TEXTURE_3D);
            Texture tex = new Texture(GLES30.GL_TEXTURE_3D);

            final byte[] data = parameterSet.cm4_lut_data;
            // Uploads the whole interleaved RGB LUT built by copyLut as level 0 in one call; data
            // holds the width cubed times three bytes.
            TextureData textureData = new TextureData() {
                @Override
                public void loadTextureData(TextureLoaderContext textureLoaderContext) {
                    textureLoaderContext.loadData(0, 0, data, 0, data.length);
                }
            };

            tex.setData(textureData);
            // The LUT is a cube, so its width, height and depth are all the stored width.
            tex.setWidth(parameterSet.cm4_lut_data_width);
            tex.setHeight(parameterSet.cm4_lut_data_width);
            tex.set3DDepth(parameterSet.cm4_lut_data_width);
            // Linear filtering with edge clamping interpolates between lattice points and does not
            // wrap at the ends of each axis.
            tex.setMagFilter(GLES20.GL_LINEAR);
            tex.setMinFilter(GLES20.GL_LINEAR);
            tex.setWrapMode(GLES30.GL_CLAMP_TO_EDGE, GLES30.GL_CLAMP_TO_EDGE);
            tex.setWrapModeR(GLES30.GL_CLAMP_TO_EDGE);
            tex.setTexelType(GLES20.GL_UNSIGNED_BYTE);
            tex.setFormat(GLES20.GL_RGB);

            // For a width of 17 the divide ratio is 16/17, about 0.941, and the resolution is
            // 1/17, about 0.059. The same value goes into all three axes because the cube has the
            // same size on each side.
            float resolution1stage = parameterSet.cm4_lut_data_width;
            float denom1stage = (resolution1stage - 1.0f) / resolution1stage;
            float denom1stage2 = 1.0f / resolution1stage;

            material.getCustomUniform(CM4_ON).setVector4(1f, 1f, 1f, 1f);
            material.getCustomUniform(LUT_DIVIDE_RATIO).setVector3(denom1stage, denom1stage, denom1stage);
            material.getCustomUniform(LUT_RESOLUTION).setVector3(denom1stage2, denom1stage2, denom1stage2);

            material.addTexture(TEXTURE_3D, tex);
        }

        // Sets of version 2 and later carry no DCT or luma gamma values, so both uniforms are set
        // to zero here.
        cuDct.setVector4(0f, 0f, 0f, 0f);
        cuYgamma.setFloat(0f);

        // ceon is passed to the shader as read, whatever useIQI is.
        nIQIOn.setFloat(parameterSet.ceon);

        // cm[0] is the switch read from record 7001. When it is off or useIQI is false, the gains
        // and offsets are set to 1 and the range to 0.
        if (parameterSet.cm[0] == FALSE || !useIQI) {
            cuCmGain2.setVector4(1f, 1f, 1f, 1f);
            cuCmGain.setVector4(1f, 1f, 1f, 1f);
            cuCmRange.setVector2(0, 0);
            cuCmOffset.setVector4(1f, 1f, 1f, 1f);
        } else {
            // The gains take cm[1], cm[3], cm[2], cm[4] in that order, so the middle two are
            // swapped relative to array order. Gains and range are divided by 128 and offsets by
            // 64, so a stored 128 becomes 1.0 as a gain and 2.0 as an offset.
            cuCmGain.setVector4(parameterSet.cm[1] / 128f,
                    parameterSet.cm[3] / 128f,
                    parameterSet.cm[2] / 128f,
                    parameterSet.cm[4] / 128f);
            cuCmOffset.setVector4(parameterSet.cm[11] / 64f,
                    parameterSet.cm[13] / 64f,
                    parameterSet.cm[12] / 64f,
                    parameterSet.cm[14] / 64f);
            cuCmGain2.setVector4(parameterSet.cm[7] / 128f,
                    parameterSet.cm[9] / 128f,
                    parameterSet.cm[8] / 128f,
                    parameterSet.cm[10] / 128f);
            cuCmRange.setVector2(parameterSet.cm[5] / 128f, parameterSet.cm[6] / 128f);
        }

        // sf[0] is the switch read from record 7002. When it is on, sf[4] and sf[2] feed the gains
        // and sf[3] and sf[1] the levels.
        if (parameterSet.sf[0] == FALSE || !useIQI) {
            cuSf.setVector2(0f, 0f);
            cuSfLevel.setVector2(1f, 1f);
        } else {
            cuSf.setVector2(parameterSet.sf[4] / 128f, parameterSet.sf[2] / 128f);
            cuSfLevel.setVector2(parameterSet.sf[3] / 256f, parameterSet.sf[1] / 256f);
        }

        cuSize.setVector4(width, height, 1f / width, 1f / height);
    }

    /**
     * Get the IQI version.
     *
     * @return the current IQI version
     */
    public Version getIQIVersion() {
        return mCurrentIQIVersion;
    }

    /**
     * Return the version as a String.
     * In case of XRFM, returns "XRFM/Vivid".
     *
     * @return the current version of IQI in use, or XRFM+Vivid.
     */
    public String toStringVersion() {
        // The vivid flag is refreshed only by isEnabled, so this reflects the last forced check.
        if (mVividIqiEnabled) {
            return "XRFM/Vivid";
        } else {
            return mCurrentIQIVersion.name();
        }
    }

    /**
     * After this runs, configure2 uses the set passed in or the default set.
     */
    void readPresetParameters() {
        synchronized (mSync) {
            // No preset mode enabled
            sPresetParameterSet = null;
        }
    }

    /**
     * Fetch the parameter set to use for a particular photo.
     *
     * @param photoParameters the parameters for the photo
     * @return the parameter set to use for this photo
     */
    IQIParameterSet getParameterSetForPhoto(PhotoParameters photoParameters) {
        // The mapping lookup and the map lookup happen in separate locked steps. A missing mapping
        // list, no match, or a matched file that failed to load each fall back to the default set.
        IQIMapping mapping = null;
        IQIParameterSet parameterSet = null;
        synchronized (mSync) {
            if (mMappingsForIntelligentIQI != null) {
                // A model equal to this device's becomes MODEL_MATCH; a missing model, ISO or
                // flash value is passed to findMatch as null.
                String product = getProductName(photoParameters);
                Integer isoSpeed = photoParameters.hasISOSpeedRatingsValue() ?
                        Integer.valueOf(photoParameters.getISOSpeedRatings()) : null;
                Boolean flash = photoParameters.hasFlashValue() ?
                        photoParameters.getFlash() : null;
                mapping = mMappingsForIntelligentIQI.findMatch(product, isoSpeed, flash, mVividIqiEnabled);
            }
        }
        if (mapping != null) {
            // Builds the same /system/etc path that readIntelligentIQI used as the map key, so the
            // lookup finds the set loaded there.
            String parameterFileName = getIntelligentIQIParameterFilePath(mapping.getFileName());
            if (parameterFileName != null) {
                synchronized (mSync) {
                    parameterSet = mParameterFiles.get(parameterFileName);
                }
            }
        }
        // getDefaultParameterSet throws if the base file was never loaded.
        return parameterSet != null ? parameterSet : getDefaultParameterSet();
    }

    /**
     * Loads and decrypts the IQI configuration file.
     *
     * @param filename the name of the file to decrypt.
     * @return the contents of the file, or null on error.
     */
    String loadFile(String filename) {
        // Cryptor.crypt does the work with the application context. Runtime failures are logged at
        // error level and checked ones at warning level, and both give null.
        try {
            return Cryptor.crypt(mContext, filename);
        } catch (RuntimeException e) {
            Logger.e("Failed during file decryption", e);
        } catch (Exception e) {
            Logger.w("Failed during file decryption", e);
        }
        return null;
    }

    /**
     * Checks if IQI exists.
     *
     * @param forced if true, forces a new check on the status the IQI enabled status.
     * @return true if IQI is supported and has been enabled by user.
     */
    boolean isIQIEnabled(boolean forced) {
        // When IQI is not supported, false is returned without reading any property or the cached
        // flag.
        if (isIQISupported()) {
            if (forced) {
                // Only a forced check rereads the properties. Calls that are not forced return the
                // value from the last forced check, or false if there has been none.
                mIsIQIEnabled = isEnabled();
                Logger.d("IQI" + toStringVersion() + " is "
                        + (mIsIQIEnabled ? " enabled " : " disabled ")
                        + " in DisplaySettings and Shaders "
                        + (mIsShaderLoadedSuccessfully ? " was loaded ok " : " failed to load "));
            }
            return mIsIQIEnabled;
        }
        return false;
    }

    /**
     * Checks if IQIs exist and has been loaded ok.
     *
     * @return true if shader was loaded ok.
     */
    boolean isIQISupported() {
        // Needs both a detected version and a successful shader load reported through
        // setShaderLoadResult.
        return isIQIAvailable() && mIsShaderLoadedSuccessfully;
    }

    /**
     * Checks if IQIs exist.
     *
     * @return true if device has an IQI supported.
     */
    boolean isIQIAvailable() {
        return mCurrentIQIVersion != Version.NONE;
    }

    /**
     * Loads the IQI parameters from /system/etc (or where ever).
     *
     * @return true on success.
     */
    boolean loadParameterFiles() {
        boolean loadedParameterFiles = false;
        try {
            // Always load the base version
            if (mCurrentIQIVersion == Version.V1) {
                readIQI1ParameterFile();
                return true;
            }
            // Only a failure here makes the result false. readIntelligentIQI handles its own
            // errors, so missing mappings still return true.
            readIQI2ParameterFile();
            loadedParameterFiles = true;

            readIntelligentIQI();
        } catch (IOException e) {
            // The base parameter file could not be read
        }
        return loadedParameterFiles;
    }

    /**
     * Set the status of shader.
     *
     * @param shaderOK true if the shader was loaded successfully
     */
    void setShaderLoadResult(boolean shaderOK) {
        // The forced check rereads the enabled properties and logs the combined state, so this
        // belongs after parameter loading and shader creation.
        mIsShaderLoadedSuccessfully = shaderOK;

        isIQIEnabled(true);  //Will set mIsIQIEnabled right
    }

    private boolean isEnabled() {
        int enabled = 0;
        // Each version reads its own persist property, and a property that is not set reads as 0.
        switch (mCurrentIQIVersion) {
            case V1:
                enabled = SystemPropertiesProxy.getInt(SWIQI_ENABLED, 0);
                break;
            case V2:
                enabled = SystemPropertiesProxy.getInt(SWIQI2_ENABLED, 0);
                // IQI2 falls back to a system setting when the property is 0 or not set.
                if (enabled == 0) {
                    enabled = android.provider.Settings.System.getInt(mContext.getContentResolver(), SWIQI2_MODE, 0);
                }
                break;
            case V3:
                enabled = SystemPropertiesProxy.getInt(SWIQI3_ENABLED, 0);
                break;
            case XRFM:
                // The mode number itself decides whether IQI is enabled, and every forced check
                // also updates the vivid flag from it.
                enabled = SystemPropertiesProxy.getInt(SWIQI_XRFM_MODE, 0);
                mVividIqiEnabled = isVividEnabled(enabled);
                break;
            default:
                //do nothing
                break;
        }
        // Utils.intToBoolean turns the value read above into the result.
        return Utils.intToBoolean(enabled);
    }

    private IQIParameterSet readIQI3File(String filename) throws IOException {
        return readIQI2Or3File(filename, Version.V3);
    }

    private IQIParameterSet readIQI2File(String filename) throws IOException {
        return readIQI2Or3File(filename, Version.V2);
    }

    /**
     * Reads the stream after the magic header as a series of 8-byte records: a 4-byte
     * little-endian ID and a 4-byte little-endian value. Record 4010 is followed by inline LUT
     * bytes. Unknown IDs are skipped, and a truncated record makes readUnsignedByte throw
     * EOFException, which propagates as an IOException.
     */
    private IQIParameterSet readIQI2Or3File(
                String filename, Version version) throws IOException {
        FileInputStream fs = new FileInputStream(filename);
        DataInputStream dataStream = null;
        IQIParameterSet parameterSet = new IQIParameterSet(version);

        try {
            dataStream = new DataInputStream(fs);
            // File must start with the magic bytes "IWIB"
            if (73 == dataStream.readUnsignedByte()
                    && 87 == dataStream.readUnsignedByte()
                    && 73 == dataStream.readUnsignedByte()
                    && 66 == dataStream.readUnsignedByte()) {
                // The loop ends when available() reaches zero at the end of the file.
                while (dataStream.available() != 0) {
                    // Bitmask value
                    int mask = 0;
                    // Builds the value least significant byte first, so bytes 0xDA 0x07 0x00 0x00
                    // give 0x07DA, which is 2010.
                    for (int i = 0; i < 4; ++i) {
                        mask = mask + (dataStream.readUnsignedByte() << (i * 8));
                    }

                    // Parameter value
                    int value = 0;
                    for (int i = 0; i < 4; ++i) {
                        value = value + (dataStream.readUnsignedByte() << (i * 8));
                    }

                    int parameterValue = mask;

                    // IDs map to ce indices with the gaps closed: 1021..1032 to 0..11, 1034..1048
                    // to 12..26, 1051..1090 to 27..66, 1101..1105 to 67..71 and 1121..1123 to
                    // 72..74. IDs that fall in the gaps, such as 1033, are dropped.
                    if ((parameterValue >= 1021) && (parameterValue <= 1032)) {
                        parameterSet.ce[parameterValue - (1000 + 21)] = value;
                    } else if ((parameterValue >= 1034) && (parameterValue <= 1048)) {
                        parameterSet.ce[parameterValue - (1000 + 21) - 2 + 1] = value;
                    } else if ((parameterValue >= 1051) && (parameterValue <= 1090)) {
                        parameterSet.ce[parameterValue - (1000 + 21) - 2 - 3 + 2] = value;
                    } else if ((parameterValue >= 1101) && (parameterValue <= 1105)) {
                        parameterSet.ce[parameterValue - (1000 + 21) - 2 - 3 - 11 + 3] = value;
                    } else if ((parameterValue >= 1121) && (parameterValue <= 1123)) {
                        parameterSet.ce[parameterValue - (1000 + 21) - 2 - 3 - 11 - 16 + 4] = value;
                    } else if ((parameterValue >= 2010) && (parameterValue <= 2023)) {
                        // 2010..2023 fill cm[1..14] and 3010..3013 fill sf[1..4]; index 0 of each
                        // array holds the switch from record 7001 or 7002.
                        parameterSet.cm[parameterValue - 2009] = value;
                    } else if ((parameterValue >= 3010) && (parameterValue <= 3013)) {
                        parameterSet.sf[parameterValue - 3009] = value;
                    } else if (parameterValue == 7000) {
                        parameterSet.ceon = value;
                    } else if (parameterValue == 7001) {
                        parameterSet.cm[0] = value;
                    } else if (parameterValue == 7002) {
                        parameterSet.sf[0] = value;

                    } else if (parameterValue == 4010) {
                        // LUT data is padded to a multiple of 8 bytes.
                        parameterSet.cm4_lut_data_width = value;
                        // A width of 17 gives 17 * 17 * 17 * 3 = 14739 bytes, one byte per
                        // channel.
                        int size = (value * value * value) * 3;

                        byte[] tempData = new byte[size];
                        // After a short read cm4_lut_data stays null, so configure2 uses the plain
                        // program; the width is still recorded.
                        int readCount = dataStream.read(tempData);

                        if (readCount != tempData.length) {
                            // Incomplete LUT data, the CM4 parameters are not valid.
                            Logger.w("Invalid data in IQI configuration, ignoring LUT.");
                        } else {
                            parameterSet.cm4_lut_data = new byte[size];
                            // copyLut reorders the file's layout, which stores each channel in its
                            // own block, into interleaved RGB for the 3D texture.
                            copyLut(tempData, parameterSet.cm4_lut_data, value);
                        }

                        // Skips padding up to the next multiple of 8. For 14739 bytes, 14739 % 8
                        // is 3, so 5 bytes are skipped; an exact multiple gives 8, which is reset
                        // to 0.
                        int remainingBytes = 8 - (size % 8);
                        remainingBytes = remainingBytes == 8 ? 0 : remainingBytes;
                        // Read remaining bytes
                        for (int i = 0; i < remainingBytes; ++i) {
                            dataStream.readUnsignedByte();
                        }
                    }
                }
                // When cm is off or in mode 2, the gains and offsets are set to 128, while cm[5]
                // and cm[6] keep their file values. In mode 2 configure2 still uses these values,
                // which gives gains of 1.0 and offsets of 2.0.
                if (parameterSet.cm[0] == FALSE || parameterSet.cm[0] == 2) {
                    parameterSet.cm[1] = 128;
                    parameterSet.cm[2] = 128;
                    parameterSet.cm[3] = 128;
                    parameterSet.cm[4] = 128;
                    parameterSet.cm[7] = 128;
                    parameterSet.cm[8] = 128;
                    parameterSet.cm[9] = 128;
                    parameterSet.cm[10] = 128;
                    parameterSet.cm[11] = 128;
                    parameterSet.cm[12] = 128;
                    parameterSet.cm[13] = 128;
                }

                // With sf off, the levels become 255 and the gains 0.
                if (parameterSet.sf[0] == FALSE) {
                    parameterSet.sf[1] = 255;
                    parameterSet.sf[3] = 255;
                    parameterSet.sf[2] = 0;
                    parameterSet.sf[4] = 0;
                }
            } else {
                throw new IOException("Wrong file.");
            }

        } finally {
            // The finally block closes the streams, so a magic mismatch or a read error still
            // releases the file before the exception leaves.
            fs.close();
            if (dataStream != null) {
                dataStream.close();
            }
        }

        // Runs only after a successful parse, once the streams are closed.
        setGammaCurve(parameterSet);
        return parameterSet;
    }

    /**
     * tempData holds three blocks, all first-channel values, then all second, then all third, each
     * ordered with i slowest and k fastest. lutData interleaves three bytes per texel with i
     * fastest and k slowest. For step 2, tempData[1] (i 0, j 0, k 1) lands at lutData[12], and the
     * second block starts at tempData[8].
     */
    private void copyLut(byte[] tempData, byte[] lutData, int step) {
        int idx = 0;
        for (int i = 0; i < step; i++) {
            for (int j = 0; j < step; j++) {
                for (int k = 0; k < step; k++) {
                    lutData[((k * (step * step)) + j * step + i) * 3]
                            = tempData[idx++];
                }
            }
        }
        for (int i = 0; i < step; i++) {
            for (int j = 0; j < step; j++) {
                for (int k = 0; k < step; k++) {
                    lutData[((k * (step * step)) + j * step + i) * 3 + 1]
                            = tempData[idx++];
                }
            }
        }
        for (int i = 0; i < step; i++) {
            for (int j = 0; j < step; j++) {
                for (int k = 0; k < step; k++) {
                    lutData[((k * (step * step)) + j * step + i) * 3 + 2]
                            = tempData[idx++];
                }
            }
        }
    }

    /**
     * Uses the same header and record format as readIQI2Or3File, but each ID is matched to a named
     * IQI1 field and there is no LUT handling.
     */
    private IQIParameterSet readIQIFile(String filename) throws IOException {

        IQIParameterSet parameterSet = new IQIParameterSet(Version.V1);
        FileInputStream fs = new FileInputStream(BE_PHOTO_PATH);
        DataInputStream dataStream = null;

        try {
            dataStream = new DataInputStream(fs);

            // File must start with the magic bytes "IWIB"
            if (73 == dataStream.readUnsignedByte()
                    && 87 == dataStream.readUnsignedByte()
                    && 73 == dataStream.readUnsignedByte()
                    && 66 == dataStream.readUnsignedByte()) {
                while (0 != dataStream.available()) {
                    // Bitmask value
                    int mask = 0;
                    for (int i = 0; i < 4; ++i) {
                        mask = mask + (dataStream.readUnsignedByte() << (i * 8));
                    }

                    // Parameter value
                    int value = 0;
                    for (int i = 0; i < 4; ++i) {
                        value = value + (dataStream.readUnsignedByte() << (i * 8));
                    }

                    // The listed no-op IDs and the default case both discard the value.
                    switch(mask) {
                    case GENERAL_HIGH_QUALITY:
                    case CE1_APL_MODE:
                    case CE1_SPECIFIED_APL:
                        //do nothing
                        break;
                    case CE0_CTL:
                        parameterSet.ce_on = value;
                        break;
                    case CM0_CTL:
                        parameterSet.cm_on = value;
                        break;
                    case SF0_CTL:
                        parameterSet.sf_on = value;
                        break;
                    case CE1_DCT_ON:
                        parameterSet.dct_on = value;
                        break;
                    case CE1_DCT_GAIN:
                        parameterSet.dct_gain = value;
                        break;
                    case CE1_DCT_START:
                        parameterSet.dct_start = value;
                        break;
                    case CE1_DCT_MIN:
                        parameterSet.dct_min = value;
                        break;
                    case CE1_DCT_MAX:
                        parameterSet.dct_max = value;
                        break;
                    case CE1_YGAMMA_SEL:
                        parameterSet.ygamma_sel = value;
                        break;
                    case CE1_YGAMMA_GAIN:
                        parameterSet.ygamma_gain = value;
                        break;
                    case CM1_MAXGAIN_V_POS:
                        parameterSet.maxgain_v_pos = value;
                        break;
                    case CM1_MAXGAIN_U_POS:
                        parameterSet.maxgain_u_pos = value;
                        break;
                    case CM1_MAXGAIN_V_NEG:
                        parameterSet.maxgain_v_neg = value;
                        break;
                    case CM1_MAXGAIN_U_NEG:
                        parameterSet.maxgain_u_neg = value;
                        break;
                    case SF1_FH_CLEVEL:
                        parameterSet.hclevel = value;
                        break;
                    case SF1_FH_GAIN:
                        parameterSet.fh_gain = value;
                        break;
                    case SF1_FL_CLEVEL:
                        parameterSet.lclevel = value;
                        break;
                    case SF1_FL_GAIN:
                        parameterSet.fl_gain = value;
                        break;
                    default:
                        //do nothing
                        break;
                    }
                }
            } else {
                throw new IOException("Wrong file.");
            }

        } finally {
            fs.close();
            if (dataStream != null) {
                dataStream.close();
            }
        }

        setGammaCurve(parameterSet);
        return parameterSet;
    }

    /**
     * Holds mSync for the whole load, so readers block until the list and all its parameter files
     * are in place.
     */
    private void readIntelligentIQI() {
        synchronized (mSync) {
            try {
                mMappingsForIntelligentIQI = readIntelligentIQIMappingFile();
            } catch (IOException e) {
                // A missing or unreadable mapping file keeps the previous list, null at first, and
                // loads no extra sets.
                return;
            }
            int numberOfMappings = mMappingsForIntelligentIQI.getNumMappings();
            for (int i = 0; i < numberOfMappings; i++) {
                try {
                    IQIMapping iqiMapping = mMappingsForIntelligentIQI.getMapping(i);
                    String parameterFileName = getIntelligentIQIParameterFilePath(
                            iqiMapping.getFileName());
                    if (parameterFileName != null) {
                        // Each intelligent file is parsed and labelled as V3. A failing file is
                        // logged and skipped, so the other mappings still load.
                        IQIParameterSet parameterSet = readIQI3File(parameterFileName);
                        mParameterFiles.put(parameterFileName, parameterSet);
                    }
                } catch (IOException e) {
                    Logger.w("An error occurred reading an Intelligent IQI parameter file.", e);
                }
            }
        }
    }

    private String getIntelligentIQIParameterFilePath(String parameterFileName) {
        if (parameterFileName == null) {
            return null;
        }
        File dir = new File(IIQI_MAPPING_DIR);
        // Resolves the mapped name against /system/etc, so "a.bin" becomes "/system/etc/a.bin";
        // this string is also the map key.
        return new File(dir, parameterFileName).getAbsolutePath();
    }

    private void readIQI2ParameterFile() throws IOException {
        // The file is parsed outside the lock; only the map insert is guarded.
        IQIParameterSet parameterSet = readIQI2File(BE2_PHOTO_PATH);
        synchronized (mSync) {
            mParameterFiles.put(BE2_PHOTO_PATH, parameterSet);
        }
    }

    private void readIQI1ParameterFile() throws IOException {
        IQIParameterSet parameterSet = readIQIFile(BE_PHOTO_PATH);
        synchronized (mSync) {
            mParameterFiles.put(BE_PHOTO_PATH, parameterSet);
        }
    }

    /**
     * IQIMappingParser reads the list from the stream, and the stream is closed whether or not
     * parsing succeeds.
     */
    private IQIMappingList readIntelligentIQIMappingFile() throws IOException {
        FileInputStream stream = new FileInputStream(IIQI_MAPPING_FILE);
        try {
            return new IQIMappingParser().parse(stream);
        } finally {
            stream.close();
        }
    }

    private void setGammaCurve(IQIParameterSet parameterSet) {
        int[] curve;
        // ygamma_sel 1 and 2 pick the two tables. Any other value is reset to 0 and gets the EMPTY
        // table.
        if (parameterSet.ygamma_sel == 1) {
            curve = GammaCurves.M3;
        } else if (parameterSet.ygamma_sel == 2) {
            curve = GammaCurves.MIYABI;
        } else {
            parameterSet.ygamma_sel = 0;
            curve = GammaCurves.EMPTY;
        }
        for (int i = 0; i < 1024; i++) {
            // Each entry is offset by 51 and narrowed to a byte, which keeps the low 8 bits, so
            // 200 becomes 251 and is stored as -5.
            parameterSet.sGammaCurve[i] = (byte) (curve[i] + 51);
        }
    }

    private IQIParameterSet getDefaultParameterSet() {
        IQIParameterSet parameterSet;
        synchronized (mSync) {
            // V2, V3 and XRFM share the IQI2 base file; NONE and V1 use the IQI1 path.
            switch (mCurrentIQIVersion) {
                case V2:
                case V3:
                case XRFM:
                    parameterSet = mParameterFiles.get(BE2_PHOTO_PATH);
                    break;
                default:
                    parameterSet = mParameterFiles.get(BE_PHOTO_PATH);
                    break;
            }
        }
        if (parameterSet == null) {
            // Reached when loadParameterFiles has not run or could not read the base file for this
            // version.
            throw new IllegalStateException("IQI not initialized.");
        }
        return parameterSet;
    }

    private String getProductName(PhotoParameters photoParameters) {
        String product = null;
        // Without a model value, the product passed to findMatch is null.
        if (photoParameters.hasModelValue()) {
            product = photoParameters.getModel();
            if (PRODUCT_NAME.equals(product)) {
                product = MODEL_MATCH;
            }
        }
        return product;
    }

    /**
     * Vivid display effect is enabled when xrfm mode is 2
     * @param xrgmMode the xrgmMode as an int
     * @return true if 2
     */
    private boolean isVividEnabled(int xrgmMode) {
        return xrgmMode == XRFM_VIVID_MODE;
    }
}

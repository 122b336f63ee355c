package com.sonyericsson.album.drm;

import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.os.Build;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * A basic way to access the static methods of the Xperia DRM libraries.
 */
public final class DrmManager {
    private static final String SIGNATURE_OMA_OLD_FORWARD_LOCK = "OMA V1 Forward Lock & Combined Delivery";

    private static final String SIGNATURE_OMA_SEPARATE_DELIVERY = "OMA v1 Separate Delivery";

    private static final String SEARCH_KEY_ARM_64 = "arm64-v8a";

    /**
     * The client for the native DRM library.
     */
    private static final DrmManagerClient sClient = new DrmManagerClient(null);

    /**
     * Null means not yet computed. Access is unsynchronized, but concurrent first calls compute
     * the same value.
     */
    private static Boolean sIsSomcOmaV1Available;

    private DrmManager() {
    }

    /**
     * Checks if the specified file is DRM-protected.
     *
     * @param path Valid path to a file.
     * @return True if the file is DRM-protected.
     */
    public static boolean isDrm(String path) {
        // No MIME type is passed, so the decision rests on the path alone.
        return sClient.canHandle(path, null);
    }

    /**
     * Checks whether the file has Display (Viewing) rights.
     *
     * @param path Valid path to a file.
     * @return True if the the file has Display (Viewing) rights.
     */
    public static boolean hasDisplayRights(String path) {
        // Only RIGHTS_VALID counts; any other status yields false.
        return sClient.checkRightsStatus(path, DrmStore.Action.DISPLAY) == DrmStore.RightsStatus.RIGHTS_VALID;
    }

    /**
     * Not implemented.
     *
     * @return Nothing.
     * @throws CloneNotSupportedException After all, this feature is not implemented.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Consumes Display (Viewing) rights of the specified content.
     *
     * @param path Valid path to a file.
     */
    public static void consumeDisplayRights(String path) {
        // When isSomcOmaV1Available is false, rights are left unconsumed and the call returns
        // without any error.
        if (isSomcOmaV1Available()) {
            DrmStreams.consumeDisplayRights(path);
        }
    }

    /**
     * Checks whether OMA DRM V1 library is available on the device. If no DRM engine or any other
     * DRM engine than OMA V1 is found, then it falls back on the device ABI to check the
     * architecture.
     * The result is cached.
     * @return {@code True} if the library is available or the ABI is not ARM 64, otherwise {@code false}.
     */
    public static boolean isSomcOmaV1Available() {
        if (sIsSomcOmaV1Available == null) {
            // True if a supported engine exists, or whenever the primary ABI is not arm64, even
            // with no engine present. The result is computed once and kept for the life of the
            // process.
            sIsSomcOmaV1Available = isSomcOmaV1SupportAvailable() || !is64BitArch();
        }
        return sIsSomcOmaV1Available;
    }

    /**
     * Checks whether supported OMA DRM V1 library is available on the device.
     * @return {@code True} if the library is available, otherwise {@code false}.
     */
    private static boolean isSomcOmaV1SupportAvailable() {
        // The engine list is only consulted when the system DrmStream library dependency is
        // present.
        if (DependencyManager.isAvailable(AlbumDependency.DRMSTREAM_SYSTEM_LIB)) {
            return isSomcOmaV1EngineAvailable();
        }
        return false;
    }

    /**
     * Checks if OMA_V1 engine is available by inspecting DrmManagerClient.
     * @return {@code True} if OMA_V1 engine is found.
     */
    private static boolean isSomcOmaV1EngineAvailable() {
        String[] availableDrmEngines = sClient.getAvailableDrmEngines();
        // A null or empty engine list means no OMA V1 support. Names are compared ignoring case.
        if (availableDrmEngines != null && availableDrmEngines.length > 0) {
            for (String availableEngine : availableDrmEngines) {
                if (SIGNATURE_OMA_OLD_FORWARD_LOCK.equalsIgnoreCase(availableEngine)) {
                    return true;
                }
                if (SIGNATURE_OMA_SEPARATE_DELIVERY.equalsIgnoreCase(availableEngine)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the ARM ABI is ARM 64 by inspecting {@link Build#SUPPORTED_ABIS} (the primary ARM
     * ABI if more than one is supported) for SDK version >= 21 otherwise using
     * {@link Build#CPU_ABI}.
     *
     * @return {@code True} if the ARM is ARM 64-bit, otherwise {@code false}.
     */
    private static boolean is64BitArch() {
        if (Build.VERSION.SDK_INT >= 21) {
            // SUPPORTED_ABIS[0] is the primary ABI. Only an exact "arm64-v8a" counts, so other
            // 64-bit ABIs return false.
            return SEARCH_KEY_ARM_64.equalsIgnoreCase(Build.SUPPORTED_ABIS[0]);
        } else {
            return SEARCH_KEY_ARM_64.equalsIgnoreCase(Build.CPU_ABI);
        }
    }
}

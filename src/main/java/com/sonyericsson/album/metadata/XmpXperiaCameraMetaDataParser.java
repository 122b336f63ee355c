/*
 * Turns Xperia Camera XMP properties into an XmpXperiaCameraMetadata object. parseAll checks the
 * reader, the base path, the namespace and the Version property, then hands off to a
 * version-specific routine. That routine fills a builder through a fixed series of steps: special
 * type, the Asr values, faces (2.0 only), defocus map and motion data. Every property is looked up
 * in the Xperia Camera namespace by appending an Attribute path to basePath. Defocus and motion
 * grids arrive as comma-separated hex words whose 32 bits are reversed before use.
 */
package com.sonyericsson.album.metadata;

import android.text.TextUtils;

import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.sonyericsson.album.xmp.XmpReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser for Xmp Metadata of Xperia Camera.
 * {@see XmpXperiaCameraMetadata}
 */
public final class XmpXperiaCameraMetaDataParser {

    public static final String XPERIA_CAMERA_NS_PREFIX = "XperiaCamera";
    public static final String XPERIA_CAMERA_NS = "http://xmlns.sony.net/xperia/camera/1.0/";
    public static final String NS_SEPARATOR = ":";
    /**
     * These strings must match the Version property text exactly; see isSupportedVersion.
     */
    public static final String TARGET_VERSION_NAME_1 = "1.0";
    public static final String TARGET_VERSION_NAME_2 = "2.0";

    private static final String DATA_SIZE_SEPARATOR = ",";
    private static final String DATA_SEPARATOR = ",";

    private static final String[] TARGET_VERSIONS = new String[] {
            TARGET_VERSION_NAME_1,
            TARGET_VERSION_NAME_2
    };

    /**
     * Size properties hold exactly two comma-separated words, width first and height second.
     */
    private static final int NUM_OF_SIZE_VALUE = 2;

    /**
     * Mask applied after shifting in convertToMotionData to test a single bit.
     */
    private static final long LSB_LONG = 1L;
    /**
     * A motion block is exactly eight hex digits, one 32-bit word, and carries one flag per pixel
     * for 32 pixels.
     */
    private static final int MOTION_DATA_BLOCK_STRING_LENGTH = 8;
    private static final int NUM_OF_MOTION_DATA_BIT_IN_BLOCK = 32;

    /**
     * Parse all metadata.
     *
     * @param xmpReader XmpReader
     * @param basePath Path String for the property that hold metadata.
     * @return XmpXperiaCameraMetadata.
     */
    public static XmpXperiaCameraMetadata parseAll(XmpReader xmpReader, String basePath) {
        // Null is returned, not thrown, for every unusable input: no reader, an empty basePath, a
        // missing namespace, or an absent or unsupported version.
        if (xmpReader == null) {
            return null;
        }
        if (TextUtils.isEmpty(basePath)) {
            return null;
        }
        if (!xmpReader.hasNamespace(XPERIA_CAMERA_NS)) {
            return null;
        }
        String version = getVersion(xmpReader, basePath);
        if (!isSupportedVersion(version)) {
            return null;
        }
        // The version string selects the metadata class, and only the 2.0 path reads faces.
        if (TARGET_VERSION_NAME_1.equals(version)) {
            return parseAllV1(xmpReader, basePath);
        } else if (TARGET_VERSION_NAME_2.equals(version)) {
            return parseAllV2(xmpReader, basePath);
        }
        return null;
    }

    private static XmpXperiaCameraMetadata parseAllV1(XmpReader xmpReader, String basePath) {
        XmpXperiaCameraMetadataV1.Builder builder = new XmpXperiaCameraMetadataV1.Builder();
        builder.setVersion(TARGET_VERSION_NAME_1); //Set Target version.

        // Missing properties do not abort parsing: their builder fields stay unset or receive
        // whatever the reader returns for an absent property.
        parseSpecialType(xmpReader, basePath, builder);

        parseAsr(xmpReader, basePath, builder);

        parseDefocus(xmpReader, basePath, builder);
        parseMotion(xmpReader, basePath, builder);

        return new XmpXperiaCameraMetadataV1(builder);
    }

    private static XmpXperiaCameraMetadata parseAllV2(XmpReader xmpReader, String basePath) {
        XmpXperiaCameraMetadataV2.Builder builder = new XmpXperiaCameraMetadataV2.Builder();
        builder.setVersion(TARGET_VERSION_NAME_2); //Set Target version.

        parseSpecialType(xmpReader, basePath, builder);

        parseAsr(xmpReader, basePath, builder);

        // setFaceParameter parses face values with Integer.parseInt and Float.parseFloat, so a
        // single malformed face value makes the whole 2.0 result null, not just that face.
        try {
            parseFace(xmpReader, basePath, builder);
        } catch (NumberFormatException e) {
            return null;
        }

        parseDefocus(xmpReader, basePath, builder);
        parseMotion(xmpReader, basePath, builder);

        return new XmpXperiaCameraMetadataV2(builder);
    }

    private static String getVersion(XmpReader xmpReader, String basePath) {
        return getAttributeString(xmpReader, basePath, Attribute.VERSION);
    }

    /**
     * Matching is exact string equality, so "2" or "2.00" is rejected.
     */
    private static boolean isSupportedVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        return Arrays.asList(TARGET_VERSIONS).contains(version);
    }

    private static void parseSpecialType(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        builder.setSpecialTypeId(getAttributeString(xmpReader, basePath,
                Attribute.SPECIAL_TYPE_ID));
    }

    private static void parseAsr(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        builder.setAsrSceneMode(getAttributeString(xmpReader, basePath,
                Attribute.ASR_SCENE_MODE));
        builder.setAsrSceneCondition(getAttributeString(xmpReader, basePath,
                Attribute.ASR_SCENE_CONDITION));
        builder.setAsrClimaxScene(getAttributeString(xmpReader, basePath,
                Attribute.ASR_CLIMAX_SCENE));
        builder.setAsrClimaxDuration(getAttributeInteger(xmpReader, basePath,
                Attribute.ASR_CLIMAX_DURATION));
        builder.setAsrIsMacroRange(getAttributeBoolean(xmpReader, basePath,
                Attribute.ASR_IS_MACRO_RANGE));
    }

    private static void parseObject(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        Integer objectNum = getAttributeInteger(xmpReader, basePath,
                Attribute.OBJECT_NUM);
        builder.setObjectNum(objectNum);
        if (objectNum == null || objectNum <= 0) {
            return;
        }

        builder.setObjectPosX(getAttributeInteger(xmpReader, basePath,
                Attribute.OBJECT_POS_X));
        builder.setObjectPosY(getAttributeInteger(xmpReader, basePath,
                Attribute.OBJECT_POS_Y));
        builder.setObjectAreaWidth(getAttributeInteger(xmpReader, basePath,
                Attribute.OBJECT_AREA_WIDTH));
        builder.setObjectAreaHeight(getAttributeInteger(xmpReader, basePath,
                Attribute.OBJECT_AREA_HEIGHT));
    }

    private static void parseFace(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadataV2.Builder builder) {
        // If FaceNum is absent or below 1, only the count is recorded; the selected index and the
        // face array are then left unset.
        Integer faceNum = getAttributeInteger(xmpReader, basePath, Attribute.FACE_NUM);
        builder.setFaceNum(faceNum);
        if (faceNum == null || faceNum < 1) {
            return;
        }
        builder.setFaceSelectedIndex(getAttributeInteger(xmpReader, basePath,
                Attribute.FACE_SELECTED_INDEX));

        List<XmpXperiaCameraFaceParameter> faceParameters =
                new ArrayList<XmpXperiaCameraFaceParameter>();
        // Faces are requested by 1-based position (index + 1), and the loop stops at the first
        // null or empty child iterator. With FaceNum 3 but no usable second face, the array holds
        // one entry.
        for (int index = 0; index < faceNum; index++) {
            XMPIterator iter = getAttributeChildIterator(xmpReader, basePath,
                    Attribute.FACE, index + 1);
            if (iter == null || !iter.hasNext()) {
                break;
            }
            faceParameters.add(parseFaceParameter(iter, basePath));
        }
        builder.setFaceParameter(
                faceParameters.toArray(new XmpXperiaCameraFaceParameter[faceParameters.size()]));
    }

    private static void parseCameraFacing(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        builder.setCameraFacing(getAttributeString(xmpReader, basePath,
                Attribute.CAMERA_FACING));
    }

    private static void parseFocus(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        builder.setFocusState(getAttributeString(xmpReader, basePath,
                Attribute.FOCUS_STATE));
        Integer focusAreaNum = getAttributeInteger(xmpReader, basePath,
                Attribute.FOCUS_AREA_NUM);
        builder.setFocusAreaNum(focusAreaNum);
        if (focusAreaNum != null && focusAreaNum > 0) {
            builder.setFocusPosX(getAttributeInteger(xmpReader, basePath,
                    Attribute.FOCUS_POS_X));
            builder.setFocusPosY(getAttributeInteger(xmpReader, basePath,
                    Attribute.FOCUS_POS_Y));
            builder.setFocusAreaWidth(getAttributeInteger(xmpReader, basePath,
                    Attribute.FOCUS_AREA_WIDTH));
            builder.setFocusAreaHeight(getAttributeInteger(xmpReader, basePath,
                    Attribute.FOCUS_AREA_HEIGHT));
        }

        builder.setFocusDistance(getAttributeFloat(xmpReader, basePath,
                Attribute.FOCUS_DISTANCE));
        builder.setFocusIsLensMoving(getAttributeBoolean(xmpReader, basePath,
                Attribute.FOCUS_IS_LENS_MOVING));
    }

    private static void parseDefocus(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        // A size string that is missing, malformed or not exactly two words skips the whole
        // defocus step, leaving width, height and map unset.
        int[] size = convertToDataSize(getAttributeString(xmpReader, basePath,
                Attribute.DEFOCUS_MAP_SIZE), NUM_OF_SIZE_VALUE);
        if (size == null || size.length != NUM_OF_SIZE_VALUE) {
            return;
        }
        // Width and height are set before the map is decoded, so a bad DefocusMap string still
        // leaves the dimensions set, with a null map.
        builder.setDefocusMapWidth(size[0]);
        builder.setDefocusMapHeight(size[1]);

        int[][] defocusMap = convertToDefocusMap(getAttributeString(xmpReader, basePath,
                Attribute.DEFOCUS_MAP), size[0], size[1]);
        builder.setDefocusMap(defocusMap);
    }

    private static void parseMotion(XmpReader xmpReader, String basePath,
            XmpXperiaCameraMetadata.Builder builder) {
        int[] size = convertToDataSize(getAttributeString(xmpReader, basePath,
                Attribute.MOTION_DATA_SIZE), NUM_OF_SIZE_VALUE);
        if (size == null || size.length != NUM_OF_SIZE_VALUE) {
            return;
        }
        builder.setMotionDataWidth(size[0]);
        builder.setMotionDataHeight(size[1]);

        // As with the defocus map, the dimensions stay set even when the motion string fails to
        // decode and the map is null.
        boolean[][] motionData = convertToMotionData(getAttributeString(xmpReader, basePath,
                Attribute.MOTION_DATA), size[0], size[1]);
        builder.setMotionData(motionData);
    }

    private static String getAttributeString(XmpReader xmpReader, String basePath,
            Attribute attr) {
        // basePath and the attribute path are joined with no separator in between, so basePath
        // must already end with whatever the reader expects before a property name.
        return xmpReader.getPropertyString(XPERIA_CAMERA_NS,
                basePath + attr.getPath());
    }

    private static Integer getAttributeInteger(XmpReader xmpReader, String basePath,
            Attribute attr) {
        return xmpReader.getPropertyInteger(XPERIA_CAMERA_NS,
                basePath + attr.getPath());
    }

    private static Float getAttributeFloat(XmpReader xmpReader, String basePath,
            Attribute attr) {
        return xmpReader.getPropertyFloat(XPERIA_CAMERA_NS,
                basePath + attr.getPath());
    }

    private static Boolean getAttributeBoolean(XmpReader xmpReader, String basePath,
            Attribute attr) {
        return xmpReader.getPropertyBoolean(XPERIA_CAMERA_NS,
                basePath + attr.getPath());
    }

    private static XMPIterator getAttributeChildIterator(XmpReader xmpReader,
            String basePath, Attribute attr, final int numOfIteration) {
        // numOfIteration is forwarded unchanged; parseFace passes the 1-based face position.
        return xmpReader.getChildIterator(XPERIA_CAMERA_NS,
                basePath + attr.getPath(), numOfIteration);
    }

    /**
     * Decodes each word with convertHexToReverseInteger and clamps negatives to 0, so
     * "80000000,40000000" becomes {1, 2}. A word count other than expectedArrayLength, or any
     * unparsable word, yields null.
     */
    private static int[] convertToDataSize(String numbers, final int expectedArrayLength) {
        if (TextUtils.isEmpty(numbers)) {
            return null;
        }
        String[] sizeString = numbers.split(DATA_SIZE_SEPARATOR);
        if (sizeString.length != expectedArrayLength) {
            return null;
        }
        int[] size = new int[expectedArrayLength];
        try {
            for (int i = 0; i < size.length; i++) {
                Integer result = convertHexToReverseInteger(sizeString[i]);
                if (result == null) {
                    return null;
                }
                size[i] = result;
                // A word whose lowest bit is set, such as "00000001", reverses to a negative int
                // and is clamped to 0; that zero later makes the grid converters return null.
                if (size[i] < 0) {
                    size[i] = 0;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return size;
    }

    /**
     * Expects exactly width*height comma-separated hex words in row-major order and returns null
     * on any count mismatch or bad word. With width 2, height 2 and "a,b,c,d", the bit-reversed
     * values of a, b, c and d fill [0][0], [1][0], [0][1] and [1][1].
     */
    private static int[][] convertToDefocusMap(String base64String, int width, int height) {
        if (TextUtils.isEmpty(base64String)) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        String[] data = base64String.split(DATA_SEPARATOR);
        if (data.length != (width * height)) {
            return null;
        }
        int[][] defocusMap = new int[width][height];
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The flat index walks the input row by row; with width 2, cell (1,1) reads
                    // word 3.
                    final int index = x + y * width;
                    Integer result = convertHexToReverseInteger(data[index]);
                    if (result == null) {
                        return null;
                    }
                    defocusMap[x][y] = result;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return defocusMap;
    }

    /**
     * Parses the text as a hexadecimal long, keeps the low 32 bits and reverses their order, so
     * bit 0 of the text becomes bit 31 of the result. "80000000" gives 1, and "00000001" gives
     * Integer.MIN_VALUE. Unparsable text returns null instead of throwing.
     */
    private static Integer convertHexToReverseInteger(String base64String) {
        try {
            return Integer.reverse((int)(Long.parseLong(base64String, 16)
                    & 0x00000000ffffffffL));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Requires that blocks times 32 equals width*height and that every block is exactly eight hex
     * digits. Each block supplies 32 consecutive pixel flags in row-major order, so width 8 and
     * height 4 need exactly one block.
     */
    private static boolean[][] convertToMotionData(String base64String, int width, int height) {
        if (TextUtils.isEmpty(base64String)) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        String[] data = base64String.split(DATA_SEPARATOR);
        if ((data.length * NUM_OF_MOTION_DATA_BIT_IN_BLOCK) != (width * height)) {
            return null;
        }
        boolean[][] motionData = new boolean[width][height];
        try {
            for (int b = 0; b < data.length; b++) {
                if (data[b].length() != MOTION_DATA_BLOCK_STRING_LENGTH) {
                    return null;
                }
                Integer result = convertHexToReverseInteger(data[b]);
                if (result == null) {
                    return null;
                }
                // Each 32-bit block is split into bits, one bit per pixel.
                // A set bit means motion exists, a cleared bit means it does not.
                int value = result;
                for (int bit = 0; bit < NUM_OF_MOTION_DATA_BIT_IN_BLOCK; bit++) {
                    // Because the word was bit-reversed, shifting by 31 - bit reads bit number
                    // `bit` of the original text counted from its least significant end;
                    // "00000003" sets only the first two pixels of its block.
                    boolean exist = ((value >>> (NUM_OF_MOTION_DATA_BIT_IN_BLOCK - 1 - bit))
                            & LSB_LONG) != 0;
                    // The flat pixel index maps to x = index % width and y = index / width; with
                    // width 8, index 10 lands at (2, 1).
                    final int index = bit + b * NUM_OF_MOTION_DATA_BIT_IN_BLOCK;
                    int x = index % width;
                    int y = index / width;
                    motionData[x][y] = exist;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return motionData;
    }

    /**
     * Feeds every property the face's child iterator yields into a fresh builder. Properties that
     * match no face attribute are ignored, so their values stay null.
     */
    private static XmpXperiaCameraFaceParameter parseFaceParameter(XMPIterator xmpIterator,
                                                                   String basePath) {
        XmpXperiaCameraFaceParameter.Builder builder = new XmpXperiaCameraFaceParameter.Builder();
        if (xmpIterator == null) {
            return null;
        }
        while (xmpIterator.hasNext()) {
            XMPPropertyInfo propertyInfo = (XMPPropertyInfo) xmpIterator.next();
            setFaceParameter(builder, basePath, propertyInfo.getPath(), propertyInfo.getValue());
        }
        return builder.build();
    }

    private static void setFaceParameter(XmpXperiaCameraFaceParameter.Builder builder,
                                         String basePath, String path, String value) {
        // Empty paths or values are skipped, leaving that field null.
        if (builder == null || path.isEmpty() || value.isEmpty()) {
            return;
        }

        // split treats basePath as a regular expression; the piece following its second match is
        // the field name compared with the Attribute paths below.
        String[] split = path.split(basePath);
        // Face[0] は split結果の[1]に文字列が格納されるので確認が「2」
        String param = split[2];
        // A NumberFormatException from these parse calls is not caught here; it reaches
        // parseAllV2, which then returns null for the whole metadata.
        if (Attribute.FACE_POS_X.getPath().equals(param)) {
            builder.setFacePosX(Integer.parseInt(value));
        } else if (Attribute.FACE_POS_Y.getPath().equals(param)) {
            builder.setFacePosY(Integer.parseInt(value));
        } else if (Attribute.FACE_AREA_WIDTH.getPath().equals(param)) {
            builder.setFaceAreaWidth(Integer.parseInt(value));
        } else if (Attribute.FACE_AREA_HEIGHT.getPath().equals(param)) {
            builder.setFaceAreaHeight(Integer.parseInt(value));
        } else if (Attribute.FACE_ANGLE_ROLL.getPath().equals(param)) {
            builder.setFaceAngleRoll(Float.parseFloat(value));
        } else if (Attribute.FACE_ANGLE_PITCH.getPath().equals(param)) {
            builder.setFaceAnglePitch(Float.parseFloat(value));
        } else if (Attribute.FACE_ANGLE_YAW.getPath().equals(param)) {
            builder.setFaceAngleYaw(Float.parseFloat(value));
        } else if (Attribute.FACE_SMILE_SCORE.getPath().equals(param)) {
            builder.setFaceSmileScore(Integer.parseInt(value));
        }
    }

    /**
     * Each constant holds the property name appended to basePath for lookup. FACE names the array
     * whose entries parseFace iterates, and the FACE_POS_X through FACE_SMILE_SCORE names are
     * matched against the field part of each face property path.
     */
    private enum Attribute {
        VERSION("Version"),
        SPECIAL_TYPE_ID("SpecialTypeID"),
        ASR_SCENE_MODE("AsrSceneMode"),
        ASR_SCENE_CONDITION("AsrSceneCondition"),
        ASR_CLIMAX_SCENE("AsrClimaxScene"),
        ASR_CLIMAX_DURATION("AsrClimaxDuration"),
        ASR_IS_MACRO_RANGE("AsrIsMacroRange"),
        FACE_NUM("FaceNum"),
        FACE_ID("FaceID"),
        FACE_POS_X("FacePosX"),
        FACE_POS_Y("FacePosY"),
        FACE_AREA_WIDTH("FaceAreaWidth"),
        FACE_AREA_HEIGHT("FaceAreaHeight"),
        FACE_ANGLE_ROLL("FaceAngleRoll"),
        FACE_ANGLE_PITCH("FaceAnglePitch"),
        FACE_ANGLE_YAW("FaceAngleYaw"),
        FACE_SMILE_SCORE("FaceSmileScore"),
        OBJECT_NUM("ObjectNum"),
        OBJECT_POS_X("ObjectPosX"),
        OBJECT_POS_Y("ObjectPosY"),
        OBJECT_AREA_WIDTH("ObjectAreaWidth"),
        OBJECT_AREA_HEIGHT("ObjectAreaHeight"),
        CAMERA_FACING("CameraFacing"),
        FOCUS_STATE("FocusState"),
        FOCUS_AREA_NUM("FocusAreaNum"),
        FOCUS_POS_X("FocusPosX"),
        FOCUS_POS_Y("FocusPosY"),
        FOCUS_AREA_WIDTH("FocusAreaWidth"),
        FOCUS_AREA_HEIGHT("FocusAreaHeight"),
        FOCUS_DISTANCE("FocusDistance"),
        FOCUS_IS_LENS_MOVING("FocusIsLensMoving"),
        DEFOCUS_MAP_SIZE("AAAA"),
        DEFOCUS_MAP("AAAB"),
        MOTION_DATA_SIZE("ABAA"),
        MOTION_DATA("ABAB"),
        FACE("Face"),
        FACE_SELECTED_INDEX("FaceSelectedIndex");
        private final String mPath;

        Attribute(String path) {
            mPath = path;
        }

        String getPath() {
            return mPath;
        }
    }
}

package com.sonyericsson.album.faceeditor.content;

/**
 * Intent definitions.
 *
 */
public interface InternalIntent {

    /**
     * Extra key for the specific face ID.
     */
    public static final String EXTRA_FACE_ID = "_id";

    /**
     * Extra key for the image file path.
     */
    public static final String EXTRA_IMG_FILE_PATH = "img_file_path";

    /**
     * Extra key for the image orientation.
     */
    public static final String EXTRA_IMG_ORIENTATION = "img_orientation";

    /**
     * Extra key for the rectangle region of the face.
     */
    public static final String EXTRA_IMG_RECT = "img_rect";

    /**
     * Extra key for the face name.
     */
    public static final String EXTRA_FACE_NAME = "face_name";

    /**
     * request code for edit name.
     */
    public static final int EDIT_NAME_REQUEST_CODE = 555;

    /**
     * request code for similar faces.
     */
    public static final int SIMILAR_FACES_REQUEST_CODE = 556;

    /**
     * request code for edit name tags.
     */
    public static final int EDIT_NAME_TAGS_REQUEST_CODE = 557;
}

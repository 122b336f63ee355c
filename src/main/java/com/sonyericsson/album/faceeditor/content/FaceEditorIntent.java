package com.sonyericsson.album.faceeditor.content;

/**
 * FaceEditor intent definitions.
 *
 */
public class FaceEditorIntent {

    /**
     * Action for the initial setup of FaceEditor.
     */
    public static final String ACTION_INITIAL_SETUP = "com.velnenor.faceeditor"
            + ".intent.action.REQUEST_INITIAL_SETUP";

    /**
     * Action for editing name and tags for the specific face ID.
     */
    public static final String ACTION_EDIT_NAME_TAGS = "com.velnenor.faceeditor"
            + ".intent.action.REQUEST_EDIT_NAME_TAGS";

    /**
     * Action for editing name.
     */
    public static final String ACTION_EDIT_NAME = "com.velnenor.faceeditor"
            + ".intent.action.REQUEST_EDIT_NAME";

    /**
     * Action for the similar faces list.
     */
    public static final String ACTION_SIMILAR_FACES = "com.velnenor.faceeditor"
            + ".intent.action.REQUEST_SIMILAR_FACES";

    /**
     * Action for FaceEditor list.
     */
    public static final String ACTION_EDIT_FACES_LIST = "com.velnenor.faceeditor"
            + ".intent.action.REQUEST_EDIT_FACES_LIST";

    /**
     * This is the prefix the public ACTION_ constants spell out in full. Note that EXTRA_FACE_ID
     * here is "face_id", while InternalIntent uses "_id" for its face id extra, so the two keys
     * are not interchangeable.
     */
    private static final String PREFIX_ACTION = "com.velnenor.faceeditor.intent.action.";

    /**
     * Extra key for List type.
     */
    public static final String EXTRA_EDIT_FACES_LIST_TYPE = "edit_faces_list_type";

    /**
     * Value for List type. Unnamed only.
     */
    public static final String LIST_TYPE_UNNAMED = "list_type_unnamed";

    /**
     * Value for List type. No suggested unnamed faces.
     */
    public static final String LIST_TYPE_NO_SUGGESTED_UNNAMED = "list_type_no_suggested_unnamed";

    /**
     * Extra key for the specific Face ID.
     */
    public static final String EXTRA_FACE_ID = "face_id";

    /**
     * Extra key for the specific Cluster ID.
     */
    public static final String EXTRA_CLUSTER_ID = "clustering_id";

}

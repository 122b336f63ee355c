package com.velnenor.photoeditor;

/**
 * Public intent communication with Photo Editor.
 * <p>
 * Any intent sent must implement the ACTION and include the extra for accessing the Photo Editor
 * properly.
 * </p>
 */
public final class PhotoEditorIntent {

    /**
     * Constants only; never instantiated. Intent actions and extras are matched by their string
     * value, so renaming a field is harmless, but changing a string literal splits senders from
     * receivers. Both actions take the same EXTRA_IMAGE_URI_LIST extra: an ArrayList of Uri put
     * with putParcelableArrayListExtra. The documented examples also set the type to image/jpeg.
     */
    private PhotoEditorIntent() {
    }

    //@formatter:off
    /**
     * Invoke the Photo Editor for Collage features. This intent triggers a creation of a collage
     * with images inputed and outputs the modified Uri.
     * <p>
     * if a picture is sent along with this intent, the selection mechanism of intent will be
     * cancelled, have no effect.
     * </p>
     *
     * <strong>Action:</strong> com.velnenor.photoeditor.action.CREATE_COLLAGE
     *
     * <strong>Intent extra:</strong><br/>
     * The collage will get input of Uri list. Following code in the snippet demonstrates how to use
     * the input and output Uri.
     *
     * <pre>
     * private static final int COLLAGE_REQUEST_CODE = 1;
     *
     * Intent intent = new Intent(PhotoEditorIntent.ACTION_CREATE_COLLAGE);
     *
     * ArrayList&lt;Uri&gt; uriList = new ArrayList&lt;Uri&gt;();
     * uriList.add(item1);
     * uriList.add(item2);
     * uriList.add(item3);
     *
     * intent.putParcelableArrayListExtra(PhotoEditorIntent.EXTRA_IMAGE_URI_LIST,
     *         (ArrayList&lt;? extends Parcelable&gt;) uriList);
     * intent.setType(&quot;image/jpeg&quot;);
     *
     * startActivityForResult(intent, COLLAGE_REQUEST_CODE);
     * </pre>
     */
    //@formatter:on
    public static final String ACTION_CREATE_COLLAGE =
            "com.velnenor.photoeditor.action.CREATE_COLLAGE";

    //@formatter:off
    /**
     * Invoke the Photo Editor for Animation features. This intent triggers a creation of an
     * animation with images inputed and outputs the modified Uri.
     * <p>
     * if a picture is sent along with this intent, the selection mechanism of intent will be
     * cancelled, have no effect.
     * </p>
     *
     * <strong>Action:</strong> com.velnenor.photoeditor.action.CREATE_ANIMATION
     *
     * <strong>Intent extra:</strong><br/>
     * The animation will get input of Uri list. Following code in the snippet demonstrates how to
     * use the input and output Uri.
     *
     * <pre>
     * private static final int ANIMATION_REQUEST_CODE = 1;
     *
     * Intent intent = new Intent(PhotoEditorIntent.ACTION_CREATE_ANIMATION);
     *
     * ArrayList&lt;Uri&gt; uriList = new ArrayList&lt;Uri&gt;();
     * uriList.add(item1);
     * uriList.add(item2);
     * uriList.add(item3);
     *
     * intent.putParcelableArrayListExtra(PhotoEditorIntent.EXTRA_IMAGE_URI_LIST,
     *         (ArrayList&lt;? extends Parcelable&gt;) uriList);
     * intent.setType(&quot;image/jpeg&quot;);
     *
     * startActivityForResult(intent, ANIMATION_REQUEST_CODE);
     * </pre>
     */
    //@formatter:on
    public static final String ACTION_CREATE_ANIMATION =
            "com.velnenor.photoeditor.action.CREATE_ANIMATION";

    /**
     * The URI list extra of the edited pictures. This extra should be used with
     * {@link #ACTION_CREATE_COLLAGE} or {@link #ACTION_CREATE_ANIMATION}. It contains Uri list of
     * pictures to be edited with collage or created with animation effect.
     */
    public static final String EXTRA_IMAGE_URI_LIST =
            "com.velnenor.photoeditor.extra.IMAGE_URI_LIST";

}

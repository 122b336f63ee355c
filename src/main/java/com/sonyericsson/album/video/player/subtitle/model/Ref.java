package com.sonyericsson.album.video.player.subtitle.model;

/**
 * A reference by id to a style or region of the head, resolved against the root on use.
 *
 * @param <T> type of the referenced item
 */
public class Ref<T extends TimedTextItem> {
    private final String mId;
    private final Class<T> mClass;

    /**
     * @param id the referenced id
     * @param clazz type the referenced item must have
     */
    public Ref(String id, Class<T> clazz) {
        mId = id;
        mClass = clazz;
    }

    /**
     * @return the referenced id
     */
    public String getId() {
        return mId;
    }

    /**
     * Looks the id up from the given root.
     *
     * @param root root of the tree, normally a TimedTextRoot
     * @return the item with that id and type, or null
     */
    public T find(TimedTextItem root) {
        if (root == null) {
            return null;
        }
        TimedTextItem item = root.find(mId);
        return mClass.isInstance(item) ? mClass.cast(item) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ref)) {
            return false;
        }
        Ref<?> other = (Ref<?>)o;
        return mClass.equals(other.mClass) && (mId == null ? other.mId == null
                : mId.equals(other.mId));
    }

    @Override
    public int hashCode() {
        return (mId != null ? mId.hashCode() : 0) * 31 + mClass.hashCode();
    }
}

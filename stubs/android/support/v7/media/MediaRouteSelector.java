// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): which routes a client wants, by their control categories.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Which routes a client wants, by the control categories they must support.
 */
public final class MediaRouteSelector {
    /** A selector that matches nothing. */
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> categories) {
        mControlCategories = categories;
    }

    /** @return the control categories */
    public List<String> getControlCategories() {
        return new ArrayList<String>(mControlCategories);
    }

    /** @return true if the selector has the category */
    public boolean hasControlCategory(String category) {
        return mControlCategories.contains(category);
    }

    /** @return true if one of the filters has one of the selector's categories */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters == null) {
            return false;
        }
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return true if the selector has every category of the other */
    public boolean contains(MediaRouteSelector selector) {
        return selector != null && mControlCategories.containsAll(selector.mControlCategories);
    }

    /** @return true if the selector has no category */
    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /** @return true if the selector is usable */
    public boolean isValid() {
        return !mControlCategories.contains(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector
                && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{controlCategories=" + mControlCategories + "}";
    }

    /**
     * Builds a {@link MediaRouteSelector}.
     */
    public static final class Builder {
        private final List<String> mCategories = new ArrayList<String>();

        /** Starts an empty selector. */
        public Builder() {
        }

        /** @param selector the selector to start from */
        public Builder(MediaRouteSelector selector) {
            addSelector(selector);
        }

        /** @return this builder */
        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        /** @return this builder */
        public Builder addControlCategories(Collection<String> categories) {
            for (String category : categories) {
                addControlCategory(category);
            }
            return this;
        }

        /** @return this builder */
        public Builder addSelector(MediaRouteSelector selector) {
            if (selector == null) {
                throw new IllegalArgumentException("selector must not be null");
            }
            return addControlCategories(selector.mControlCategories);
        }

        /** @return the selector */
        public MediaRouteSelector build() {
            return mCategories.isEmpty() ? EMPTY
                    : new MediaRouteSelector(new ArrayList<String>(mCategories));
        }
    }
}

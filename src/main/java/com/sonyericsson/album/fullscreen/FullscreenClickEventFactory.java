package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;

import java.util.List;

/**
 * Creates the events that a click, long click or enter key on the fullscreen item turns into.
 * Each event knows which {@link FullscreenListener} call it becomes.
 */
public final class FullscreenClickEventFactory {

    private FullscreenClickEventFactory() {
    }

    /**
     * A click on the fullscreen item, handed on to the fullscreen listeners.
     */
    public abstract static class FullScreenClickEvent {

        /**
         * Tells the listeners about the click.
         *
         * @param node the item that was clicked.
         * @param listeners the listeners to tell, in order.
         */
        public abstract void dispatchClickEvent(ImageNode node,
                List<FullscreenListener> listeners);
    }

    /**
     * @return the event of a click on the item itself.
     */
    public static FullScreenClickEvent createItemClickedEvent() {
        return ITEM_CLICKED;
    }

    /**
     * The listener has no separate long press call, so a long click on the item is told as a
     * click on it.
     *
     * @return the event of a long click on the item.
     */
    public static FullScreenClickEvent createItemLongClickedEvent() {
        return ITEM_CLICKED;
    }

    /**
     * @return the event of a click on the item's overlay icon (play, sound, burst).
     */
    public static FullScreenClickEvent createOverlayIconClickedEvent() {
        return OVERLAY_ICON_CLICKED;
    }

    /**
     * @return the event of a click on the remark timestamp effect button.
     */
    public static FullScreenClickEvent createRemarkEffectClickedEvent() {
        return REMARK_EFFECT_CLICKED;
    }

    /**
     * @param position the position (index) in the album of the image that was clicked.
     * @return the event of a click that selects one of several images shown together.
     */
    public static FullScreenClickEvent createImageSelectedEvent(final int position) {
        return new FullScreenClickEvent() {
            @Override
            public void dispatchClickEvent(ImageNode node, List<FullscreenListener> listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onImageSelected(position);
                }
            }
        };
    }

    private static final FullScreenClickEvent ITEM_CLICKED = new FullScreenClickEvent() {
        @Override
        public void dispatchClickEvent(ImageNode node, List<FullscreenListener> listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFocusedItemClicked(node);
            }
        }
    };

    private static final FullScreenClickEvent OVERLAY_ICON_CLICKED = new FullScreenClickEvent() {
        @Override
        public void dispatchClickEvent(ImageNode node, List<FullscreenListener> listeners) {
            // The first listener that handles the press consumes it.
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).onOverlayIconPressed(node)) {
                    return;
                }
            }
        }
    };

    private static final FullScreenClickEvent REMARK_EFFECT_CLICKED = new FullScreenClickEvent() {
        @Override
        public void dispatchClickEvent(ImageNode node, List<FullscreenListener> listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onRemarkEffectPressed();
            }
        }
    };
}

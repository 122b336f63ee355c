package com.sonyericsson.scenic.ui.util;

import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.ui.UiBase;

/**
 * Interface used by drag-drop Uis to lookup drop targets.
 */
public interface DragDropContainer {
    /**
     * The callback when the drop-target changes from one (or null) to another.
     *
     * @param event The hit ray.
     * @param from Source, may be null.
     */
    public void onDragDropOver(Ray event, UiBase from);

    /**
     * The callback for when this container is no longer the active drop-target.
     *
     * @param event The hit ray.
     * @param to New target.
     */
    public void onDragDropLeave(Ray event, UiBase to);

    /** The handover callback. Touch ownership changed from one DragDropTarget container
     * to another without any touch ups.
     *
     * @param event The hit ray.
     * @param from Source of handover.
     */
    public void onDragDropHandover(Ray event, UiBase from);

    /**
     * Called prior to a drag-drop.
     *
     * @param intersected The drop-target.
     * @return Whether the drag-drop is accepted.
     */
    public boolean acceptsDragDrop(UiBase intersected);
}

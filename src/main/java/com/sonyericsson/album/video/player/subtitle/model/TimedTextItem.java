/*
 * Base node of the timed-text tree: each node keeps a final parent link, and lang and space are
 * inherited by walking up the parents until one is set. getRoot follows parents to the top, find
 * matches only a node's own id, and the visitor methods stop as soon as a visit returns true.
 * getProfile casts the root, so the tree must be topped by a TimedTextRoot.
 */
package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Base class of every tag of TimedText.
 */
public class TimedTextItem {

    public static enum Space {
        Default, Preserve
    }

    public String id = null;
    public String lang = null;
    public Space space = null;

    public final TimedTextItem parent;

    protected TimedTextItem(TimedTextItem parent) {
        this.parent = parent;
    }

    /**
     * E.g. a node with null lang under a parent with "en" returns "en"; with no lang anywhere up
     * the chain it returns "".
     */
    public String getLang() {
        if (lang != null) {
            return lang;
        } else if (parent != null) {
            return parent.getLang();
        }
        return "";
    }

    public Space getSpace() {
        if (space != null) {
            return space;
        } else if (parent != null) {
            return parent.getSpace();
        }
        return Space.Default;
    }

    /**
     * Returns the topmost ancestor, or this node when it has no parent.
     */
    public TimedTextItem getRoot() {
        if (parent == null) {
            return this;
        }
        TimedTextItem item = null;
        TimedTextItem p = parent;
        while (p != null) {
            item = p;
            p = p.parent;
        }
        return item;
    }

    /**
     * A null id never matches.
     */
    TimedTextItem find(String id) {
        return id != null && id.equals(this.id) ? this : null;
    }

    /**
     * With direct false this node is visited first and then its ancestors upward; with direct true
     * the recursion visits from the root downward and this node last. E.g. for root, div, p with
     * direct true the order is root, div, p.
     */
    public boolean acceptAscendant(Visitor visitor, boolean direct) {
        boolean result = false;
        if (!direct) {
            result = accept(visitor);
        }
        if (!result && parent != null) {
            result = parent.acceptAscendant(visitor, direct);
        }
        if (!result && direct) {
            result = accept(visitor);
        }
        return result;
    }

    public boolean acceptDescendant(Visitor visitor) {
        return accept(visitor);
    }

    protected boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Throws ClassCastException if the root is not a TimedTextRoot.
     */
    public TimedTextRoot.Profile getProfile() {
        return ((TimedTextRoot)getRoot()).profile;
    }

    public void dump() {
        dump(0);
    }

    protected void dump(int indent) {
        dump("id=" + id + ",lang=" + lang + ",space=" + space, indent);
    }

    protected void dump(String line, int indent) {
    }

    /**
     * Two spaces per level, so n = 3 gives six spaces and n <= 0 gives "".
     */
    protected String getIndentString(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; ++i) {
            sb.append("  ");
        }
        return sb.toString();
    }
}

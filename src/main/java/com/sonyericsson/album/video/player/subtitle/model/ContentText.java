package com.sonyericsson.album.video.player.subtitle.model;

/**
 * A run of character data inside a p or span.
 */
public class ContentText extends TimedTextContent {

    public final String text;

    /**
     * @param parent the p or span holding the text
     * @param text the characters as read from the document
     */
    public ContentText(TimedTextContents parent, String text) {
        super(parent);
        this.text = text;
    }

    /**
     * @return true when the text holds anything other than white space
     */
    public boolean hasCharacter() {
        return text != null && text.trim().length() != 0;
    }

    /**
     * @return the characters
     */
    public String getText() {
        return text;
    }

    @Override
    protected boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void dump(int indent) {
        dump("text=\"" + text + "\"", indent);
        super.dump(indent + 1);
    }
}

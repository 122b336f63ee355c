/*
 * Parses a TTML subtitle document into a TimedTextRoot using an XML pull parser and a stack of
 * element handlers. Each start tag asks the handler on top of the stack for a child handler and
 * pushes it. Text goes to the top handler, and each end tag pops a handler and lets it finish.
 * Tags that no handler accepts get a shared EmptyElement, which swallows their whole subtree while
 * keeping pushes and pops balanced. The root object is created once in the constructor and every
 * parse call fills and returns that same object, and the shared stack means parse calls on one
 * instance must not overlap.
 */
package com.sonyericsson.album.video.player.subtitle.parser;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.parser.element.Element;
import com.sonyericsson.album.video.player.subtitle.parser.element.TTElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TTMLParser {
    private final TimedTextRoot mResult;
    private final Stack<Element<?>> mStack = new Stack<Element<?>>();
    private final EmptyElement mEmptyElement = new EmptyElement();
    public TTMLParser(int startedTime, int duration, int periodStartOffsetTime, float frameRate) {
        mResult = new TimedTextRoot(startedTime, duration, periodStartOffsetTime, frameRate);
        // A non-positive frame rate is only logged; the root is still built with that value.
        if (frameRate <= 0) {
            Logger.w("frame rate is illegal (" + frameRate + ")");
        }
    }

    public TimedTextRoot parse(byte[] data, int offset, int length) {
        // Rejected arguments return null, the same value returned for a parse failure, so callers
        // cannot tell the two apart.
        if (data == null || offset < 0 || length <= 0) {
            Logger.e("parameter is illegal: offset=" + offset + ", length= " + length);
            return null;
        }
        return parse(new ByteArrayInputStream(data, offset, length));
    }

    public TimedTextRoot parse(InputStream is) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The encoding is passed explicitly as UTF-8.
            parser.setInput(is, "UTF-8");
            return parse(parser);
        } catch (XmlPullParserException e) {
            Logger.e("parse error : " + e);
        } catch (IOException e) {
            Logger.e("parse error : " + e);
        }
        // Reached only after an XML or I/O error has been logged.
        return null;
    }

    private TimedTextRoot parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Clearing first drops any handlers left over from an earlier parse that ended in an
        // exception.
        mStack.clear();
        // The bottom of the stack is always the root handler, which accepts only a top-level "tt"
        // tag.
        mStack.push(new RootElement(mResult));

        int eventType = parser.getEventType();
        // The first event is normally START_DOCUMENT, which falls through to default and is
        // skipped.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    Element<?> child = mStack.peek().enterTag(parser);
                    // A null child means the tag is not handled. Pushing a placeholder still keeps
                    // stack depth equal to tag depth, so the matching END_TAG pops the right
                    // entry.
                    if (child == null) {
                        child = mEmptyElement;
                    }
                    mStack.push(child);
                    break;

                case XmlPullParser.TEXT:
                    mStack.peek().handleText(parser);
                    break;

                case XmlPullParser.END_TAG:
                    // The handler is popped before exitTag runs, so after this call the parent is
                    // on top again.
                    mStack.pop().exitTag(parser);
                    break;

                default:
            }
            eventType = parser.next();
        }
        // A well-formed document leaves only the root handler. Any other size is logged but the
        // partly filled result is still returned.
        if (mStack.size() != 1) {
            Logger.w("tag handling is invalid");
        }
        mStack.clear();
        return mResult;
    }

    /**
     * Bottom-of-stack handler whose parent item and root are both the result object.
     */
    private static class RootElement extends Element<TimedTextRoot> {
        public RootElement(TimedTextRoot parentItem) {
            super(parentItem, parentItem);
        }

        @Override
        protected Element<?> onNewTag(XmlPullParser parser, TimedTextRoot parentItem,
                TimedTextRoot root) {
            // Any other top-level element name yields null, so its whole subtree is ignored and
            // the result stays as constructed.
            if (parser.getName().equals("tt")) {
                return new TTElement(root);
            }
            return null;
        }
    }

    /**
     * Placeholder handler for ignored tags; one instance is reused for every ignored tag at any
     * depth.
     */
    private static class EmptyElement extends Element<TimedTextItem> {
        public EmptyElement() {
            super(null, null);
        }

        @Override
        protected Element<?> onNewTag(XmlPullParser parser, TimedTextItem parentItem,
                TimedTextRoot root) {
            // Returning itself for every nested tag keeps the entire ignored subtree routed to
            // no-op callbacks.
            return this;
        }

        @Override
        protected void onEnterTag(XmlPullParser parser, TimedTextItem parentItem) {
        }

        @Override
        protected void onHandleText(XmlPullParser parser, TimedTextItem parentItem) {
        }

        @Override
        protected void onExitTag(XmlPullParser parser, TimedTextItem parentItem) {
        }
    }
}

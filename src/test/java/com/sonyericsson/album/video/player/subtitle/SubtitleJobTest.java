/*
 * Checks that subtitle data is parsed and that its lines show at their times, in two forms. One is
 * a CFF (.M4T) file built byte by byte as ISO media boxes: a moov with movie and track headers,
 * then moof/mdat fragment pairs whose samples are TTML documents, read through
 * CffMetadataRetriever. The other is a plain TTML file read by TTMLParser. Both forms meet in
 * linesAt, which walks a parsed TimedTextRoot and gathers the trimmed text active at one position,
 * so each timing check reads as a list of visible lines. Further tests check that missing,
 * malformed or zero-length input gives no result and that an SRT font tag becomes a styled span.
 */
package com.sonyericsson.album.video.player.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.sonyericsson.album.video.player.subtitle.cff.CffMetadataRetriever;
import com.sonyericsson.album.video.player.subtitle.model.ContentText;
import com.sonyericsson.album.video.player.subtitle.model.DefaultVisitor;
import com.sonyericsson.album.video.player.subtitle.model.DisplayAlign;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TextDecoration;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.parser.TTMLParser;
import com.sonyericsson.album.video.player.subtitle.util.ColorUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 2: a subtitle file is parsed and its lines are active at their times.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleJobTest {

    /**
     * Covers each timing form the test checks: an explicit begin and end, a begin with dur, and a
     * seq container. In the seq container, children that give only dur run one after another from
     * the div's begin of 5s, so they run 5–6s and then 6–7s. It also covers a style reference that
     * carries colour and underline, and a region that the body refers to by id in the head.
     */
    private static final String TTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
            + " xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" xml:lang=\"en\""
            + " ttp:frameRate=\"30\">\n"
            + " <head>\n"
            + "  <styling><style xml:id=\"yellow\" tts:color=\"yellow\""
            + " tts:textDecoration=\"underline\"/></styling>\n"
            + "  <layout><region xml:id=\"bottom\" tts:origin=\"10% 80%\" tts:extent=\"80% 20%\""
            + " tts:displayAlign=\"after\"/></layout>\n"
            + " </head>\n"
            + " <body region=\"bottom\">\n"
            + "  <div>\n"
            + "   <p begin=\"00:00:01.000\" end=\"00:00:02.500\">Hello<br/>world</p>\n"
            + "   <p begin=\"3s\" dur=\"1s\" style=\"yellow\">Second line</p>\n"
            + "  </div>\n"
            + "  <div begin=\"5s\" timeContainer=\"seq\">\n"
            + "   <p dur=\"1s\">First in sequence</p>\n"
            + "   <p dur=\"1s\">Second in sequence</p>\n"
            + "  </div>\n"
            + " </body>\n"
            + "</tt>\n";

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the files named
     * below never clash between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A CFF subtitle file (.M4T, as the player opens beside a video) with two fragments; each
     * fragment's sample is a TTML document with absolute times.
     */
    @Test
    public void cffSubtitleFileGivesItsLinesAtTheirTimes() throws Exception {
        File file = mFolder.newFile("movie.M4T");
        OutputStream out = new FileOutputStream(file);
        // The moov is written ahead of the fragments; its mvhd sets a timescale of 1000, so
        // fragment times read as milliseconds, and its tkhd carries the 1280 width asserted below.
        out.write(box("moov", box("mvhd", mvhd()), box("trak", box("tkhd", tkhd()))));
        // Decode time 1000 with a sample duration of 2000 gives subtitle data spanning 1000–3000,
        // while the TTML line inside it ends earlier, at 2500.
        writeFragment(out, 1000, 2000, "<p begin=\"00:00:01.000\" end=\"00:00:02.500\">"
                + "Hello<br/>world</p>");
        // Starting at 4000 leaves a gap from 3000 to 4000 that no fragment covers.
        writeFragment(out, 4000, 1000, "<p begin=\"00:00:04.000\" end=\"00:00:05.000\">"
                + "Second line</p>");
        out.close();

        CffMetadataRetriever retriever = new CffMetadataRetriever(false);
        retriever.initByUri(Uri.fromFile(file));
        try {
            // 500 falls before the first fragment's decode time, so there is no data at all.
            assertNull(retriever.getSubtitleData(500));

            SubtitleData first = retriever.getSubtitleData(1200);
            assertNotNull(first);
            assertEquals(1000, first.getStartTime());
            assertEquals(3000, first.getEndTime());
            // tkhd stores the width as 16.16 fixed point (1280 << 16); the retriever reports the
            // whole-pixel value.
            assertEquals(1280, first.getWidth());
            TimedTextRoot firstRoot = first.getTimedTextData().getTimedTextRoot();
            assertEquals(Arrays.asList("Hello", "world"), linesAt(firstRoot, 1200));
            // 2600 still lies inside the fragment's 1000–3000 span but after the paragraph's 2500
            // end, so the data exists yet no line is active.
            assertEquals(Collections.emptyList(), linesAt(firstRoot, 2600));

            // 3500 is in the gap between the fragments.
            assertNull(retriever.getSubtitleData(3500));

            SubtitleData second = retriever.getSubtitleData(4200);
            assertNotNull(second);
            assertEquals(Arrays.asList("Second line"),
                    linesAt(second.getTimedTextData().getTimedTextRoot(), 4200));
        } finally {
            // Placed in finally so the retriever is released even when an assertion above fails.
            retriever.destroy();
        }
    }

    @Test
    public void ttmlFileStylesAndSequencesFollowTheRules() throws Exception {
        File file = mFolder.newFile("movie.ttml");
        OutputStream out = new FileOutputStream(file);
        out.write(TTML.getBytes(StandardCharsets.UTF_8));
        out.close();

        TimedTextRoot root;
        InputStream in = new FileInputStream(file);
        try {
            // The stream is closed in finally whether or not parsing throws.
            root = new TTMLParser(0, 10000, 0, 30f).parse(in);
        } finally {
            in.close();
        }
        assertNotNull(root);

        // Trace of the times: the first p is active 1000 up to, but not at, 2500; 3s plus dur 1s
        // gives 3000–4000; the seq children give 5000–6000 and 6000–7000; nothing is active at
        // 7500.
        assertEquals(Collections.emptyList(), linesAt(root, 500));
        assertEquals(Arrays.asList("Hello", "world"), linesAt(root, 1000));
        assertEquals(Collections.emptyList(), linesAt(root, 2500));
        assertEquals(Arrays.asList("Second line"), linesAt(root, 3200));
        assertEquals(Arrays.asList("First in sequence"), linesAt(root, 5500));
        assertEquals(Arrays.asList("Second in sequence"), linesAt(root, 6500));
        assertEquals(Collections.emptyList(), linesAt(root, 7500));

        // The second line takes its colour and underline from the referenced style, and the
        // body's region resolves from the head.
        TimedTextContents second = (TimedTextContents)((TimedTextContents)root.body.getChildren()
                .get(0)).getChildren().get(1);
        // A default style serves as the base that the element's referenced style is merged into,
        // at 3200, which falls inside the element's active time.
        Style style = new Style(null);
        style.setDefault();
        second.mergeStyle(style, 3200, false);
        assertEquals(Integer.valueOf(ColorUtil.get("yellow")), style.getFgColor());
        assertTrue(TextDecoration.hasUnderline(style.getTextDecoration()));
        // The body names its region only by id; find resolves it against the root's head layout.
        Region region = root.body.regionRef.find(root);
        assertNotNull(region);
        assertEquals(DisplayAlign.After, region.style.displayAlign);
    }

    @Test
    public void brokenOrEmptySubtitleDataGivesNoResult() throws Exception {
        // The file's only box is an mdat, so it has no moov holding the movie and track headers.
        File noMovie = mFolder.newFile("nomovie.M4T");
        OutputStream out = new FileOutputStream(noMovie);
        out.write(box("mdat", TTML.getBytes(StandardCharsets.UTF_8)));
        out.close();
        try {
            new CffMetadataRetriever(false).initByUri(Uri.fromFile(noMovie));
            fail("a CFF file without moov must not be accepted");
        } catch (ParseException expected) {
            // expected
        }

        // The p is closed by a div end tag, so the XML is malformed; parsing it yields null rather
        // than an exception.
        byte[] broken = "<tt><body><p begin=\"1s\">wrong end</div></body></tt>"
                .getBytes(StandardCharsets.UTF_8);
        assertNull(new TTMLParser(0, 10000, 0, 30f).parse(broken, 0, broken.length));
        byte[] good = TTML.getBytes(StandardCharsets.UTF_8);
        // A zero-length slice of a valid document also yields null.
        assertNull(new TTMLParser(0, 10000, 0, 30f).parse(good, 0, 0));
    }

    /** An SRT cue with an unquoted font colour keeps its text and is coloured as a span. */
    @Test
    public void srtCueWithUnquotedFontColourKeepsItsText() {
        // The unquoted value red becomes a quoted tts:color on a span, and the text after the
        // closing tag is kept as it was.
        assertEquals("<span tts:color=\"red\">Hello</span> world",
                new SrtTagConverter().convertContentString("<font color=red>Hello</font> world"));
    }

    /**
     * Writes one moof/mdat pair: a traf holding tfdt (base decode time), trun (one sample and its
     * duration) and subs (one subsample sized to the whole document), followed by the mdat with
     * the TTML bytes.
     */
    private static void writeFragment(OutputStream out, int start, int duration, String p)
            throws IOException {
        byte[] doc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>" + p
                + "</div></body></tt>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream tfdt = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(tfdt);
        // Version and flags word 0 selects the 32-bit decode-time field, which holds start.
        d.writeInt(0);
        d.writeInt(start);
        ByteArrayOutputStream trun = new ByteArrayOutputStream();
        d = new DataOutputStream(trun);
        // With only this flag set, each sample entry is just its duration, so the box holds a
        // count of 1 and then the duration.
        d.writeInt(0x000100); // version 0, sample duration present
        d.writeInt(1);
        d.writeInt(duration);
        ByteArrayOutputStream subs = new ByteArrayOutputStream();
        d = new DataOutputStream(subs);
        // Then one entry with sample delta 0 and one subsample. Version 1 makes the subsample size
        // 32-bit; it is followed by a short for priority and discardable and an int for codec
        // parameters.
        d.writeInt(0x01000000); // version 1
        d.writeInt(1);
        d.writeInt(0);
        d.writeShort(1);
        d.writeInt(doc.length);
        d.writeShort(0);
        d.writeInt(0);
        out.write(box("moof", box("traf", box("tfdt", tfdt.toByteArray()),
                box("trun", trun.toByteArray()), box("subs", subs.toByteArray()))));
        out.write(box("mdat", doc));
    }

    /**
     * A version 0 mvhd: version/flags, creation time, modification time, timescale, and a duration
     * of 10000 (10 s at timescale 1000). The 80 zero bytes fill rate, volume, reserved, matrix,
     * pre-defined and next track id.
     */
    private static byte[] mvhd() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1000); // timescale
        d.writeInt(10000);
        d.write(new byte[80]);
        return b.toByteArray();
    }

    /**
     * A version 0 tkhd: 20 bytes for the times, track id, reserved word and duration, 8 reserved,
     * 8 for layer, group and volume, and a 36-byte matrix, then width and height in 16.16.
     */
    private static byte[] tkhd() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.write(new byte[20 + 8 + 8 + 36]);
        d.writeInt(1280 << 16);
        d.writeInt(720 << 16);
        return b.toByteArray();
    }

    /**
     * The 32-bit size counts the 8-byte header plus the concatenated contents, so nested calls
     * give correct sizes at every level; writeBytes keeps the low byte of each char, giving the
     * four-letter ASCII type.
     */
    private static byte[] box(String type, byte[]... contents) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : contents) {
            body.write(c);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(8 + body.size());
        d.writeBytes(type);
        d.write(body.toByteArray());
        return b.toByteArray();
    }

    private static List<String> linesAt(TimedTextRoot root, final int position) {
        final List<String> lines = new ArrayList<String>();
        root.body.acceptDescendant(new DefaultVisitor() {
            @Override
            public boolean visit(ContentText text) {
                // Each ContentText is tested on its own, so text split by a br gives two entries,
                // for example Hello and world at 1200.
                if (text.getTiming().isInRange(position) && text.hasCharacter()) {
                    lines.add(text.getText().trim());
                }
                return false;
            }
        });
        return lines;
    }
}

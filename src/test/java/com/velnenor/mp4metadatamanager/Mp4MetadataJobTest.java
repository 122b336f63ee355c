/*
 * Tests build small MP4 files byte by byte in a temporary folder and run Mp4MetadataManager over
 * them. The cases are a tag written and then read back by a second manager, a box whose size runs
 * to the end of the file, and a box that claims more bytes than the file holds. Each manager is
 * made from a file path by create and released when the test is done. The write test calls commit
 * before release, and only then opens the file again.
 */
package com.velnenor.mp4metadatamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 4 of the video part: the MP4 metadata manager reads and writes the tags of an MP4 file.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4MetadataJobTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** An MP4 made of an ftyp box and an empty mdat box. */
    private File makeMp4() throws IOException {
        File file = mFolder.newFile("clip.mp4");
        // The ftyp box is 24 bytes: 4 for size, 4 for type, 4 for the major brand, 4 for the minor
        // version and two 4-byte compatible brands. The empty mdat box adds an 8-byte header, so
        // the file is 32 bytes.
        ByteBuffer buf = ByteBuffer.allocate(24 + 8);
        // ByteBuffer is big-endian by default, which matches the byte order of MP4 box size
        // fields.
        buf.putInt(24).put("ftyp".getBytes("US-ASCII")).put("isom".getBytes("US-ASCII"))
                .putInt(0x200).put("isom".getBytes("US-ASCII")).put("mp41".getBytes("US-ASCII"));
        buf.putInt(8).put("mdat".getBytes("US-ASCII"));
        FileOutputStream out = new FileOutputStream(file);
        out.write(buf.array());
        out.close();
        return file;
    }

    @Test
    public void writesChapterTagAndReadsItBack() throws Exception {
        File mp4 = makeMp4();
        Mp4MetadataManager manager = Mp4MetadataManager.create(mp4.getPath());
        // A file that has never been tagged reads back as null, not as an empty list.
        assertNull(manager.getSomcMetadata());
        List<Mp4MetadataManager.SomcMetadata> tags = new ArrayList<Mp4MetadataManager.SomcMetadata>();
        tags.add(new Mp4MetadataManager.SomcChapter(1500000L, "Goal"));
        manager.setSomcMetadata(tags);
        manager.commit();
        manager.release();

        Mp4MetadataManager reread = Mp4MetadataManager.create(mp4.getPath());
        // The second manager reports the version that the first one wrote, so the version is
        // stored in the file and not only in memory.
        assertEquals(Mp4MetadataManager.MANAGER_VERSION, reread.getSomcMetadataVersion());
        List<Mp4MetadataManager.SomcMetadata> read = reread.getSomcMetadata();
        assertEquals(1, read.size());
        assertEquals("Goal", ((Mp4MetadataManager.SomcChapter) read.get(0)).getCaption());
        reread.release();
        // The file started at 32 bytes, so growing past that shows the tag went into the file
        // itself.
        assertTrue(mp4.length() > 32);
    }

    @Test
    public void lastBoxRunningToFileEndIsRead() throws Exception {
        File mp4 = mFolder.newFile("open.mp4");
        FileOutputStream out = new FileOutputStream(mp4);
        // An mdat box of size 0 (to the end of the file) with 16 payload bytes.
        out.write(ByteBuffer.allocate(24).putInt(0).put("mdat".getBytes("US-ASCII")).array());
        out.close();
        // The test passes only if parsing a size-0 box reaches the end of the file without an
        // error and finds no tag.
        Mp4MetadataManager manager = Mp4MetadataManager.create(mp4.getPath());
        assertNull(manager.getSomcMetadata());
        manager.release();
    }

    @Test
    public void truncatedBoxIsRefused() throws Exception {
        File mp4 = mFolder.newFile("broken.mp4");
        FileOutputStream out = new FileOutputStream(mp4);
        // A box that claims 100 bytes in a 12 byte file.
        out.write(ByteBuffer.allocate(12).putInt(100).put("moov".getBytes("US-ASCII")).array());
        out.close();
        try {
            Mp4MetadataManager.create(mp4.getPath());
            fail("a truncated box must not be accepted");
        } catch (IllegalArgumentException expected) {
            // A parse failure must come out of create as an IllegalArgumentException that wraps a
            // ParserException.
            assertTrue(expected.getCause() instanceof ParserException);
        }
    }
}

/*
 * Writes a scenicx file with one cube texture into the app's files directory, then imports it
 * through a resource library. Every face attribute names the same drawable and every face position
 * is zero. The test checks that the import reports success and that the texture named sky comes
 * back as cube bitmap data.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sonyericsson.scenic.graphicsdata.texture.CubeBitmapsTextureData;
import com.sonyericsson.scenic.obj.ResourceLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** A scenicx file's texture library as an app imports it into its resource library. */
@RunWith(RobolectricTestRunner.class)
public class ScenicxLibraryTexturesParserTest {

    @Test
    public void cubeTextureOfSixFaceImagesIsAdded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String face = "drawable/fullscreen_texture_default_item.png";
        // The file is written under getFilesDir while importScenicx is given only the bare name,
        // so the test relies on the library resolving names there.
        FileWriter out = new FileWriter(new File(context.getFilesDir(), "sky.scenicx"));
        out.write("<scenicx><library_textures><texture name=\"sky\" type=\"cube\">"
                + "<cube width=\"4\" height=\"4\" pxx=\"0\" pxy=\"0\" nxx=\"0\" nxy=\"0\""
                + " pyx=\"0\" pyy=\"0\" nyx=\"0\" nyy=\"0\" pzx=\"0\" pzy=\"0\" nzx=\"0\" nzy=\"0\""
                + " fr=\"" + face + "\" bk=\"" + face + "\" lf=\"" + face + "\" rt=\"" + face
                + "\" up=\"" + face + "\" dn=\"" + face + "\"/>"
                + "</texture></library_textures></scenicx>");
        // Closing flushes the writer; without it the import could read an empty or partial file.
        out.close();

        ResourceLibrary library = new ResourceLibrary(context);
        assertTrue(library.importScenicx("sky.scenicx"));
        assertTrue(library.getTextureData("sky") instanceof CubeBitmapsTextureData);
    }
}

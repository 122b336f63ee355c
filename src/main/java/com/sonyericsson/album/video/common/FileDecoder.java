package com.sonyericsson.album.video.common;

import android.content.Context;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * FileDecoder decodes files to UTF-8.
 */
public class FileDecoder {

    // Files larger than this are not decoded at all, to avoid
    // running out of memory.
    private static final int MAX_FILE_SIZE = 512 * 1024;

    /**
     *
     * Empty private constructor prevents instantiation.
     */
    private FileDecoder() {
    }

    /**
     * Get the generated path for a decoded file.
     * @param context The application context.
     * @param srcPath The path to the source file.
     * @param destDir The destination directory path.
     * @return The path to the decoded file.
     * @throws IllegalArgumentException if context, srcPath or destDir is null
     */
    public static String decodeToUTF8(Context context, String srcPath, String destDir) {
        // All three arguments are required; a null one is a caller error and throws, unlike the
        // failures below, which fall back to returning srcPath.
        if (context == null || srcPath == null || destDir == null) {
            throw new IllegalArgumentException("context, srcPath and destDir cannnot be null");
        }

        // Files over MAX_FILE_SIZE (512 * 1024 = 524288 bytes) are returned unchanged because the
        // whole file is read into memory. A missing file has length 0 and passes this check.
        File srcFile = new File(srcPath);
        // Don't decode anything that is too big.
        if (srcFile.length() > MAX_FILE_SIZE) {
            return srcPath;
        }
        // The external cache directory can be null, for example when shared storage is
        // unavailable. The source path is then used as is.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return srcPath;
        }
        // The output goes to <external cache>/<destDir>/<source file name>.
        String path = externalCacheDir.getAbsolutePath() + '/' + destDir;
        File destFile = new File(path, srcFile.getName());
        // An existing output with the same name is reused as is, without comparing it to the
        // source. Two sources with the same file name therefore share one output.
        if (destFile.exists()) {
            return destFile.getAbsolutePath();
        }
        // The caller always gets a readable path: the converted copy, or the untouched source if
        // conversion failed.
        return tryDecodeToUTF8(srcFile, destFile) ? destFile.getAbsolutePath() : srcPath;
    }

    /**
     * Reads the whole source, picks candidate charsets and writes the first one that decodes
     * without error to destFile as UTF-8. Returns false on any failure; destFile is only written
     * after a clean decode.
     */
    private static boolean tryDecodeToUTF8(File srcFile, File destFile) {
        // Read file into byte array
        byte[] bytes = new byte[(int) srcFile.length()];
        FileInputStream fis = null;
        int bytesRead = 0;
        try {
            fis = new FileInputStream(srcFile);
            // A single read is done; a short read counts as failure rather than being retried.
            bytesRead = fis.read(bytes, 0, (int) srcFile.length());
            if (bytesRead < bytes.length) {
                Logger.e("Cannot read file");
                return false;
            }
        } catch (FileNotFoundException e) {
            Logger.e("FileNotFoundException: " + e);
            return false;
        } catch (IOException e) {
            Logger.e("IOException: " + e);
            return false;
        } finally {
            // A failing close also makes the result false, even after a full read.
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.e("IOException: " + e);
                    return false;
                }
            }
        }

        // Get possible charsets and exit early if none
        String[] charsets = getCharsets(bytes);
        // Null means the data is already UTF-8, or nothing was detected and the locale has no
        // mapping.
        if (charsets == null) {
            return false;
        }

        // Try to decode file using one of the possible charsets
        // until we find a decoding that is valid.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        boolean success = false;
        for (int i = 0; i < charsets.length; ++i) {
            if (Charset.isSupported(charsets[i])) {
                // Moves the buffer past a matching BOM so it is not written as a character.
                skipBOM(buffer, charsets[i]);
                // Use CharsetDecoder instead of the convenience method
                // decode on String since that will convert invalid
                // characters by replacing them with the default replacement
                // characters.
                CharsetDecoder decoder = Charset.forName(charsets[i]).newDecoder();
                // The output holds one char per input byte.
                CharBuffer charbuf = CharBuffer.allocate(bytesRead);
                // Make sure position is reset and ready to read from
                charbuf.position(0);
                // If decoding is valid then write to file
                if (!decoder.decode(buffer, charbuf, true).isError()) {
                    // Flip limits the output to the decoded chars, starting from 0.
                    charbuf.flip();
                    success = writeDecodedFile(charbuf, destFile);
                    // The first clean decoding wins. A failed write is not retried with later
                    // charsets.
                    break;
                }
                // Rewind resets the position to 0, which also undoes a skipped BOM, before the
                // next candidate is tried.
                buffer.rewind();
            }
        }
        return success;
    }

    /**
     * Returns ICU's best match as a single entry, the locale's list when ICU finds nothing, or
     * null. Detector exceptions are swallowed and treated as no match.
     */
    private static String[] getCharsets(byte[] bytes) {
        CharsetMatch charsetMatch = null;
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            charsetDetector.setText(bytes);
            charsetMatch = charsetDetector.detect();
        } catch (Exception e) {
            // Don't care
        }
        String charsetICU = charsetMatch == null ? null : charsetMatch.getName();
        if (charsetICU == null) {
            // No charset was detected. Try to use the charset that is
            // set for the user's current language. If that language has
            // no entry in the map, fallback to not decoding.
            String language = Language.getISO3Code();
            // Lookup is by ISO 639-2 three-letter language code. An unmapped language gives null.
            return CharsetLocaleMap.LOCALE_MAP.get(language);
        } else if (charsetICU.equals("UTF-8")) {
            // No need to continue if already UTF-8
            return null;
        }
        return new String[] {charsetICU};
    }

    /**
     * Only the byte-order-specific UTF-16 and UTF-32 names strip a BOM. Names like "UTF-8" or
     * plain "UTF-16" leave the buffer untouched.
     */
    private static boolean skipBOM(ByteBuffer input, String charsetICU) {
        if (!charsetICU.startsWith("UTF-")) {
            return false;
        }
        if ("UTF-16BE".equals(charsetICU)) {
            return skipBOM(input, 0xfeff, 2);
        } else if ("UTF-16LE".equals(charsetICU)) {
            return skipBOM(input, 0xfffe, 2);
        } else if ("UTF-32BE".equals(charsetICU)) {
            return skipBOM(input, 0x0000feff, 4);
        } else if ("UTF-32LE".equals(charsetICU)) {
            return skipBOM(input, 0xfffe0000, 4);
        } else {
            return false;
        }
    }

    /**
     * Reads nBytes big-endian from the current position without moving it. For example, the bytes
     * FF FE give 0xfffe, which matches the UTF-16LE BOM; only on a match is the position advanced.
     */
    private static boolean skipBOM(ByteBuffer input, int val, int nBytes) {
        if (input.remaining() < nBytes) {
            return false;
        }
        int pos = input.position();
        int v = 0;
        for (int i = 0; i < nBytes; ++i) {
            // The mask stops negative bytes from sign-extending into the higher bits.
            v = (v << 8) | (input.get(pos + i) & 0xff);
        }
        if (v == val) {
            input.position(pos + nBytes);
            return true;
        } else {
            return false;
        }
    }

    private static boolean writeDecodedFile(CharBuffer charbuf, File destFile) {
        boolean decoded = false;
        File destDir = destFile.getParentFile();
        if (destDir == null) {
            return false;
        }
        // mkdir creates only the last directory. If intermediate directories are missing, both
        // calls are false and nothing is written.
        if (destDir.mkdir() || destDir.exists()) {
            FileOutputStream fos = null;
            BufferedWriter writer = null;
            try {
                fos = new FileOutputStream(destFile);
                writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                writer.write(charbuf.toString());
                writer.flush();
                // The writer is closed here so that close errors count as failure. The second
                // close in finally is then a no-op.
                writer.close();
                // Set only after write, flush and close all succeeded.
                decoded = true;
            } catch (FileNotFoundException e) {
                Logger.e("FileNotFoundException: " + e);
            } catch (IOException e) {
                Logger.e("IOException: " + e);
            } finally {
                if (null != writer) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Logger.e("IOException: " + e);
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.e("IOException: " + e);
                    }
                }
            }
        }
        return decoded;
    }
}

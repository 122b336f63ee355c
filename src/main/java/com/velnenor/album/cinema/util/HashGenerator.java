package com.velnenor.album.cinema.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Create hash instances and generate hash code.
 */
public class HashGenerator {

    /**
     * These names go straight to MessageDigest.getInstance; an unsupported name throws
     * IllegalArgumentException from the constructor.
     */
    public static final String MD5 = "md5";
    public static final String SHA256 = "sha256";

    private static final char[] HEX_DIGITS =
            { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

    /**
     * The digest, buffer and builder are reused on every call, so one instance must not hash on
     * several threads at once.
     */
    private final MessageDigest mMd;
    private final byte[] mBuffer;
    private final StringBuilder mBuilder;

    public HashGenerator(@NonNull String algorithm) {
        try {
            mMd = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        mBuffer = new byte[1024];
        mBuilder = new StringBuilder();
    }

    /**
     * Generates a hash string for a file.
     *
     * @param context service or activity context.
     * @param uri uri of the file.
     * @return the created hash string.
     * @throws IOException if the file could not be read.
     */
    @NonNull
    public String generateHash(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // The stream is closed here; read failures are wrapped in an IOException that keeps the
        // cause.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return generateHash(in, -1);
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }

    /**
     * Generates a hash string for a byte array.
     *
     * @param byteArray the byte array.
     * @return the created hash string.
     * @throws IOException if the data could not be read.
     */
    @NonNull
    public String generateHash(@NonNull byte[] byteArray) throws IOException {
        return generateHash(new ByteArrayInputStream(byteArray), -1);
    }

    @NonNull
    private String generateHash(InputStream inputStream, int maxLength) throws IOException {
        // Reset first so that state left by an earlier failed call does not mix into this hash.
        mMd.reset();
        mBuilder.setLength(0);

        try (DigestInputStream in = new DigestInputStream(inputStream, mMd)) {
            // Reads data and generates the hash
            long read = 0;
            // A negative maxLength reads to end of stream. Otherwise reading stops once at least
            // maxLength bytes are read, and the last read may go past it by up to a buffer length.
            for (int n = 0; n != -1 && (maxLength < 0 || maxLength > read); read += n) {
                n = in.read(mBuffer);
            }
            byte[] bytes = mMd.digest();
            for (byte b : bytes) {
                // Masking before the shift keeps negative bytes from sign-extending; byte 0xAB
                // gives "a" then "b". Output is lowercase hex, two characters per digest byte.
                mBuilder.append(HEX_DIGITS[(0xF0 & b) >> 4]);
                mBuilder.append(HEX_DIGITS[0x0F & b]);
            }
            return mBuilder.toString();
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }
}

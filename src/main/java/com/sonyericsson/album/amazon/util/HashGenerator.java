/*
 * Produces lowercase hexadecimal digests of a byte array or of content read from a URI, using a
 * MessageDigest algorithm chosen at construction. Both public methods pass an input stream to one
 * private routine. It streams the input through a DigestInputStream into a reusable buffer and
 * then hex-encodes the digest. The digest, buffer and builder are shared by all calls, so one
 * instance must not hash on two threads at once.
 */
package com.sonyericsson.album.amazon.util;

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
 * Class for generating a hash string of a URI or a byte array.
 */
public class HashGenerator {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };

    private final MessageDigest mMd;
    private final byte[] mBuffer;
    private final StringBuilder mBuilder;

    public static final String MD5 = "md5";
    public static final String SHA256 = "sha256";

    /**
     * An unknown algorithm name becomes an unchecked IllegalArgumentException instead of
     * NoSuchAlgorithmException.
     */
    public HashGenerator(@NonNull String algorithm) {
        try {
            mMd = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        mBuffer = new byte[1024];
        mBuilder = new StringBuilder();
    }

    @NonNull
    public String generateHash(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // try-with-resources closes the opened stream, and any IOException is rewrapped with a
        // fixed message.
        try (InputStream in = context.getContentResolver().openInputStream(uri)){
            return generateHash(in, -1);
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }

    @NonNull
    public String generateHash(@NonNull byte[] array) throws IOException {
        return generateHash(new ByteArrayInputStream(array), -1);
    }

    @NonNull
    private String generateHash(InputStream in, int maxLength) throws IOException {
        mMd.reset();
        mBuilder.setLength(0);
        int ret = 0;
        long total = 0;
        try (DigestInputStream dis = new DigestInputStream(in, mMd)) {
            while (ret != -1 && (maxLength < 0 || maxLength > total)) {
                // Each read also updates mMd through the DigestInputStream, so the buffer contents
                // need no handling here.
                ret = dis.read(mBuffer);
                total += ret;
            }

        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }

        // digest() returns the finished hash and resets the MessageDigest.
        byte[] digest = mMd.digest();
        // For example, byte 0xA7 (-89 as a Java byte) gives indexes 10 and 7, appending 'a' then
        // '7'; the masks keep each index within 0..15 despite sign extension. SHA-256 yields 32
        // bytes, which makes 64 characters.
        for (byte item : digest) {
            // 0xF0 means the highest four bits of the digest byte
            // 0x0F means the lowest four bits of the digest byte
            mBuilder.append(HEX_DIGITS[(item & 0xF0) >> 4]);
            mBuilder.append(HEX_DIGITS[(item & 0x0F)]);
        }
        return mBuilder.toString();


    }
}

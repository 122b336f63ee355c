package com.sonyericsson.album.common.util;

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
 * Holds one digest, buffer and builder that every call resets and reuses, so an instance must not
 * be used by several threads at once.
 */
public class HashGenerator {

    public static final String MD5 = "md5";
    public static final String SHA256 = "sha256";

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private final MessageDigest mMd;
    private final byte[] mBuffer;
    private final StringBuilder mBuilder;

    /**
     * Constructor for HashGenerator.
     *
     * @param algorithm The algorithm which is used to generate the hash string. See {@link MessageDigest#getInstance(String)}
     *
     * @throws IllegalArgumentException if no Provider supports a MessageDigestSpi implementation for the specified algorithm.
     */
    public HashGenerator(@NonNull String algorithm) {
        try {
            mMd = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name fails at construction instead of at hashing time.
            throw new IllegalArgumentException(e);
        }
        mBuffer = new byte[1024];
        mBuilder = new StringBuilder();
    }

    /**
     * Generates a hash string from the file, which is represented by the {@code uri}.
     *
     * @param context The {@link Context} which is used to resolve the {@link Uri}.
     * @param uri The {@link Uri} which points to a file.
     *
     * @return The generated hash string.
     * @throws IOException if the hash string could not be generate.
     */
    @NonNull
    public String generateHash(@NonNull Context context, @NonNull Uri uri) throws IOException {
        final String hash;
        // Try-with-resources closes the resolver stream even when hashing fails.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            hash = generateHash(in, -1);
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
        return hash;
    }

    /**
     * Generates a hash string from the {@code bytes}.
     *
     * @param bytes The {@code byte[]} which is used to generate an hash.
     *
     * @return The generated hash string.
     *
     * @throws IOException if the hash string could not be generate.
     */
    @NonNull
    public String generateHash(@NonNull byte[] bytes) throws IOException {
        return generateHash(new ByteArrayInputStream(bytes), -1);
    }

    /**
     * Generates a hash string from the {@code in}, until the data has reached the end of the file or the {@code maxLength} data has been reached.
     *
     * @param in The stream which is used to generate the hash string.
     * @param maxLength The maximum number of {@code bytes} which could be read from the {@code in}. Set to {@code -1} to read the whole stream.
     *
     * @return The generated hash string.
     * @throws IOException If the hash string could not be generate.
     */
    @NonNull
    private String generateHash(InputStream in, int maxLength) throws IOException {
        // Reset first, so state from a previous call, including one that threw midway, cannot leak
        // into this hash.
        mMd.reset();
        mBuilder.setLength(0);

        long streamPosition = 0L;

        try (DigestInputStream din = new DigestInputStream(in, mMd)) {
            int byteSize = 0;
            // Reads until end of stream or until maxLength bytes have been counted; a negative
            // maxLength means no limit. The limit is checked once per 1024-byte read.
            while (byteSize != -1 && (maxLength < 0 || maxLength > streamPosition)) {
                byteSize = din.read(mBuffer);
                streamPosition += byteSize;
            }

            // The DigestInputStream fed every byte it read into mMd, so digest() covers exactly
            // the consumed data.
            final byte[] sha = mMd.digest();

            for (byte b : sha) {
                // Writes two lowercase hex characters per byte, high nibble first. The mask drops
                // sign extension, so byte 0xA3 gives "a3". MD5 yields 32 characters and SHA-256
                // yields 64.
                mBuilder.append(HEX_DIGITS[(0xf0 & b) >> 4]);
                mBuilder.append(HEX_DIGITS[b & 0xf]);
            }

            return mBuilder.toString();
        } catch (IOException e) {
            throw new IOException("Could'nt generate the hash string.", e);
        }
    }
}

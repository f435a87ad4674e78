/*
 * Converts strings to Base64 text of their gzip-compressed UTF-8 bytes and back. Null, oversized,
 * corrupt or non-UTF-8 input returns null instead of throwing. Both directions cap the
 * uncompressed data at 32 MiB.
 */
package com.fenrifen.dinneranddarts.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class StorageCompression {
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    private StorageCompression() {}

    public static String compress(String value) {
        // UTF-8 needs at least one byte per char, so a string over the cap in chars is surely over
        // it in bytes. This cheap check runs before encoding, and the byte length is then checked
        // exactly.
        if (value == null || value.length() > MAX_BYTES) return null;
        byte[] source = value.getBytes(StandardCharsets.UTF_8);
        if (source.length > MAX_BYTES) return null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
                gzip.write(source);
            }
            return Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (Exception error) {
            return null;
        }
    }

    public static String decompress(String value) {
        // Base64 grows data by a third and gzip adds little, so twice the cap leaves room for
        // encodings of data near the cap. The real limit is enforced while inflating.
        if (value == null || value.length() > MAX_BYTES * 2) return null;
        try {
            byte[] input = Base64.getDecoder().decode(value);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(input))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = gzip.read(buffer)) != -1) {
                    // The size is checked before each write, so a small input that inflates past
                    // 32 MiB is abandoned as soon as it would exceed the cap.
                    if (output.size() + read > MAX_BYTES) return null;
                    output.write(buffer, 0, read);
                }
            }
            // A strict decoder turns invalid UTF-8 into an exception and so into null, where new
            // String would silently insert replacement characters.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString();
        } catch (Exception error) {
            return null;
        }
    }
}

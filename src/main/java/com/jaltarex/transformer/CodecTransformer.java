/*
 * Encodes UTF-8 text as unpadded URL-safe Base64 and decodes it back.
 */
package com.jaltarex.transformer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible, URL- and header-safe encoding of topic names and e-mails.
 */
public class CodecTransformer {

    private CodecTransformer() {}

    public static String encode(String value) {
        // Example: "ab" becomes "YWI"; a null value throws NullPointerException.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        // Invalid Base64 characters throw IllegalArgumentException; the bytes are read back as
        // UTF-8.
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

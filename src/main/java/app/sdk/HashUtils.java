/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes.
 */
package app.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
    public static byte[] sha256(String content) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(content.getBytes(StandardCharsets.UTF_8));
        // The result is always 32 raw bytes, not hex text.
        return digest.digest();
    }
}

/*
 * Turns a shared password into an AES key and uses it to encrypt text to Base64 and decrypt it
 * back. Both directions build the key through getKey, so text only decrypts with the same password
 * it was encrypted with. Input that is not valid Base64 makes the decoder throw, and cipher
 * failures propagate to the caller as exceptions.
 */
package org.evteno.crosschat.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    private static SecretKeySpec getKey(String password) throws Exception {
        // A null password is handled like an empty one, so the digest call never receives null.
        if (password == null) password = "";
        
        // SHA-256 always yields 32 bytes, so passwords of any length produce a key of fixed size.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = sha.digest(password.getBytes(StandardCharsets.UTF_8));
        
        // We only take the first 16 bytes of the 32-byte hash to use as an AES-128 key
        byte[] keyBytes = new byte[16];
        System.arraycopy(key, 0, keyBytes, 0, 16);
        
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String encrypt(String plainText, String password) throws Exception {
        SecretKeySpec key = getKey(password);
        // Must match the transformation used in decrypt. PKCS5 padding rounds up to 16-byte
        // blocks: a 5-byte message becomes 16 bytes (24 Base64 chars), and a 16-byte message
        // becomes 32 bytes (44 chars).
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipherText);
    }

    public static String decrypt(String cipherTextBase64, String password) throws Exception {
        SecretKeySpec key = getKey(password);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        
        // Reverses the Base64 step of encrypt before the cipher sees the bytes.
        byte[] cipherText = Base64.getDecoder().decode(cipherTextBase64);
        byte[] plainText = cipher.doFinal(cipherText);
        
        return new String(plainText, StandardCharsets.UTF_8);
    }
}

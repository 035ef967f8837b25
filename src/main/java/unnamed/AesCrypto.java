/*
 * Encrypts and decrypts strings with AES-128 in GCM mode, using a key hashed from a password, and
 * carries the result as Base64 text. encrypt puts a fresh 12-byte nonce in front of the
 * ciphertext. decrypt splits that nonce back off the front, so both methods rely on this layout
 * and on the same password.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    /**
     * A single generator is shared by all encrypt calls. Each call draws a new nonce from it, so
     * encrypting the same text twice gives different output.
     */
    private static final SecureRandom random = new SecureRandom();

    private static SecretKeySpec deriveKey(String password) throws NoSuchAlgorithmException {
        // Derives a key from password using SHA-256, then uses first 16 bytes (AES-128)
        if (password == null) password = "";
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = sha.digest(password.getBytes(StandardCharsets.UTF_8));
        byte[] aesKey = new byte[16]; // AES-128 key length
        System.arraycopy(keyBytes, 0, aesKey, 0, 16);
        return new SecretKeySpec(aesKey, "AES");
    }

    /**
     * Encrypts the text with AES (GCM). The password is not Base64, any string can be used
     */
    public static String encrypt(String plainText, String password)
            throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec secretKey = deriveKey(password);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12]; // 96-bit nonce
        random.nextBytes(iv);

        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv); // 128-bit authentication tag
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);

        // plainText must not be null. The output has the 16-byte GCM tag appended, so a 5-byte
        // text gives 21 bytes here.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
        byteBuffer.put(iv);
        byteBuffer.put(cipherText);
        // The layout is nonce then ciphertext plus tag. For the 5-byte example that is 12 + 21 =
        // 33 bytes, or 44 Base64 characters.
        return Base64.getEncoder().encodeToString(byteBuffer.array());
    }

    /**
     * Decrypts the text that was encrypted with AES. The password must be the same as when it was encrypted.
     */
    public static String decrypt(String encryptedText, String password) throws Exception {
        SecretKeySpec secretKey = deriveKey(password);

        // Text that is not valid Base64 makes decode throw IllegalArgumentException.
        byte[] decoded = Base64.getDecoder().decode(encryptedText);

        // This check only requires room for the nonce. Data too short to hold the tag passes here,
        // and doFinal rejects it.
        if (decoded.length < 12) {
            throw new Exception("Invalid encrypted data: too short");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
        byte[] iv = new byte[12];
        byteBuffer.get(iv);
        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

        // doFinal verifies the tag, so a wrong password or altered data throws here instead of
        // returning text.
        byte[] plainText = cipher.doFinal(cipherText);
        return new String(plainText, StandardCharsets.UTF_8);
    }

}

/*
 * Encrypts and decrypts strings with AES in the form MySQL's AES_ENCRYPT and TO_BASE64 produce,
 * using the BouncyCastle provider for PKCS7 padding. The key text is folded into 16 bytes by XOR,
 * and ciphertext is passed around as MIME Base64. A single Cipher instance is reinitialised on
 * every call, which is why encrypt and decrypt are synchronized. canDecrypt first checks the
 * Base64 length and then attempts a real decryption.
 */
package plus.application.plugins.druid.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MysqlAesHelper {
    private SecretKeySpec secretKey;
    private String secretKeyStr;
    public static String PADDING_ECB = "AES/ECB/PKCS7Padding";
    public static String PADDING_CBC = "AES/CBC/PKCS7Padding";
    private byte[] iv; // 最少16位字符串
    /**
     * Shared by encrypt and decrypt and reinitialised by getCipher before each use. Any new caller
     * of getCipher must also hold the instance lock.
     */
    private Cipher cipher = null;
    static Charset charset = StandardCharsets.UTF_8;
    // 与 MySQL 的 TO_BASE64 一致：每 76 个字符以 \n 换行
    private static final Base64.Encoder BASE64_ENCODER = Base64.getMimeEncoder(76, new byte[] {'\n'});
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    static {
        // Registering the provider makes getInstance(..., "BC") resolvable; without it the
        // constructor throws a RuntimeException.
        Security.addProvider(new BouncyCastleProvider());
    }

    public MysqlAesHelper(String key) {
        // Uses ECB mode with no IV.
        this(key, null, PADDING_ECB);
    }

    public MysqlAesHelper(String key, byte[] iv, String algorithmPadding) {
        byte[] secretKeyBytes = createSecretKey(key);
        this.secretKeyStr = key;
        this.secretKey = new SecretKeySpec(secretKeyBytes, "AES");
        this.iv = iv;
        try {
            this.cipher = Cipher.getInstance(algorithmPadding, "BC");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each byte is XORed into position index % 16. With an 18-byte key, bytes 17 and 18 fold onto
     * positions 0 and 1. A key shorter than 16 bytes leaves the remaining positions at zero.
     */
    private byte[] createSecretKey(String key) {
        byte[] allBytes = key.getBytes(charset);
        byte[] finalKey = new byte[16];
        // mysql 128 二进制位 小于128 进行对齐 没有数值进行填充
        int index = 0;
        for (byte b : allBytes) {
            finalKey[(index++) % 16] ^= b;
        }
        return finalKey;
    }

    /**
     * Returns the key text as given, not the folded 16 bytes.
     */
    public String getSecrectKey() {
        return this.secretKeyStr;
    }

    public synchronized String encrypt(String plainValue) {
        if (plainValue == null) {
            return null;
        }

        byte[] result;
        try {
            result = getCipher(Cipher.ENCRYPT_MODE).doFinal(plainValue.getBytes(charset));
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Bad padding or block size is reported as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        // Output longer than 76 characters is split with '\n' separators.
        return BASE64_ENCODER.encodeToString(result);
    }

    public synchronized String decrypt(String cipherValue) {
        if (cipherValue == null) {
            return null;
        }

        byte[] result = null;
        try {
            result = getCipher(Cipher.DECRYPT_MODE).doFinal(decodeBase64(cipherValue));
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalArgumentException(e);
        }

        return new String(result, charset);
    }

    private Cipher getCipher(final int opmode) throws InvalidKeyException {
        // An IV shorter than 16 bytes is ignored rather than rejected, and the cipher is then
        // initialised without any IV.
        if (iv == null || iv.length < 16) {
            cipher.init(opmode, secretKey);
        } else {
            try {
                cipher.init(opmode, secretKey, new IvParameterSpec(iv));
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e);
            }
        }
        return cipher;
    }

    private byte[] decodeBase64(String value) {
        // The MIME decoder skips the line separators inserted by the encoder.
        return Base64.getMimeDecoder().decode(value.trim());
    }

    public boolean canDecrypt(String value) {
        // Whitespace is removed before the length check, so "abc" (length 3) returns false without
        // any decryption attempt, while a 24-character value goes on to decrypt.
        if (value == null || WHITESPACE.matcher(value).replaceAll("").length() % 4 != 0) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

}

-- The key 'your-aes-key' must equal the aesKey of the AES-EBC-PKCS7 encryptor (MysqlAesEcbEncryptor).
DROP FUNCTION IF EXISTS encryptText;
CREATE FUNCTION encryptText(val TEXT) RETURNS TEXT DETERMINISTIC
    RETURN TO_BASE64(AES_ENCRYPT(val, 'your-aes-key'));
DROP FUNCTION IF EXISTS decryptText;
CREATE FUNCTION decryptText(val TEXT) RETURNS TEXT DETERMINISTIC
    RETURN CAST(AES_DECRYPT(FROM_BASE64(val), 'your-aes-key') AS CHAR);

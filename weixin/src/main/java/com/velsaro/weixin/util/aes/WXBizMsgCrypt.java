/*
 * Verifies and decrypts encrypted callback messages. The constructor checks and decodes the
 * 43-character key once. decryptMsg takes Encrypt from the posted XML and checks the SHA-1
 * signature over the sorted token, timestamp, nonce and ciphertext. It then decrypts with AES-CBC,
 * takes out the message XML by its length prefix, and rejects the message unless the trailing app
 * id matches.
 */
package com.velsaro.weixin.util.aes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import com.velsaro.weixin.util.BindXML;

/**
 * 微信消息解密(安全模式): AES-256-CBC, key = Base64(EncodingAESKey + "="), IV = key 前16字节,
 * PKCS#7 按32字节补位; 明文 = 16字节随机串 + 4字节消息长度(大端) + 消息XML + appId
 */
public class WXBizMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws AesException {
        // 43 Base64 characters plus one "=" decode to exactly 32 bytes, an AES-256 key; other
        // lengths are rejected before decoding.
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.IllegalAesKey, "SymmetricKey非法");
        }
        try {
            this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        } catch (IllegalArgumentException e) {
            throw new AesException(AesException.IllegalAesKey, "SymmetricKey非法");
        }
        this.token = token;
        this.appId = appId;
    }

    /**
     * 校验 msgSignature 并解密 postData 中的 Encrypt, 返回消息XML
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String postData) throws AesException {
        Object encrypt;
        try {
            encrypt = BindXML.analysisXML(postData).get("Encrypt");
        } catch (RuntimeException e) {
            throw new AesException(AesException.ParseXmlError, "xml解析失败");
        }
        // The token is checked here, not in the constructor, so a null token fails every call with
        // ParseXmlError.
        if (encrypt == null || msgSignature == null || timestamp == null || nonce == null || token == null) {
            throw new AesException(AesException.ParseXmlError, "xml解析失败");
        }
        String[] parts = {token, timestamp, nonce, encrypt.toString()};
        // The four strings are sorted lexicographically before joining; e.g. "b", "a", "c", "d"
        // are hashed as "abcd". sha1Hex gives lowercase hex, so msgSignature must be lowercase to
        // match.
        Arrays.sort(parts);
        if (!DigestUtils.sha1Hex(String.join("", parts)).equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError, "签名验证错误");
        }
        byte[] plain;
        try {
            // NoPadding is used because the padding can reach 32 bytes, beyond the 16-byte block
            // the built-in padding removes; it is stripped by hand below.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(encrypt.toString()));
        } catch (Exception e) {
            throw new AesException(AesException.DecryptAESError, "aes解密失败");
        }
        String xml;
        String fromAppId;
        try {
            // The last byte is the pad count, and a value outside 1..32 is treated as no padding;
            // e.g. a last byte of 5 drops five bytes from the app id's end.
            int pad = plain[plain.length - 1];
            if (pad < 1 || pad > 32) {
                pad = 0;
            }
            // Bytes 0–15 are skipped, and bytes 16–19 give the XML length big-endian; e.g. 00 00
            // 01 2C is 300, so the XML is bytes 20–319 and the app id runs from 320 to the length
            // minus pad.
            int length = ByteBuffer.wrap(plain, 16, 4).getInt();
            xml = new String(plain, 20, length, StandardCharsets.UTF_8);
            fromAppId = new String(plain, 20 + length, plain.length - pad - 20 - length, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // A length that is negative or too large makes ByteBuffer or String throw, and this is
            // reported as DecryptAESError.
            throw new AesException(AesException.DecryptAESError, "aes解密失败");
        }
        // The strings must match exactly; a null configured appId makes equals false and fails
        // here.
        if (!fromAppId.equals(appId)) {
            throw new AesException(AesException.ValidateAppidError, "appid校验错误");
        }
        return xml;
    }
}

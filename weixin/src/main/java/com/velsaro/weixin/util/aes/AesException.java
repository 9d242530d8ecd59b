/*
 * Checked exception for message decryption that carries a numeric error code next to the message,
 * taken from the constants below.
 */
package com.velsaro.weixin.util.aes;

/**
 * 消息加解密异常
 */
public class AesException extends Exception {

    /**
     * WXBizMsgCrypt throws each of these five codes, so callers can switch on getCode().
     */
    public static final int ValidateSignatureError = -40001;
    public static final int ParseXmlError = -40002;
    public static final int IllegalAesKey = -40004;
    public static final int ValidateAppidError = -40005;
    public static final int DecryptAESError = -40007;

    private final int code;

    public AesException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

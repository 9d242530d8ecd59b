// Test helper of the WeChat stand-in: makes an encrypted push as WeChat's server does in safe mode
// (AES-256-CBC, key = Base64(EncodingAESKey + "="), IV = the key's first 16 bytes, PKCS#7 to 32-byte
// blocks; plain text = 16 random bytes, 4-byte big-endian length, the message XML, the appId), and
// its msg_signature (SHA-1 of token, timestamp, nonce and Encrypt, sorted and joined).
package wechat.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class MessageCrypt {

    /** The request body WeChat posts, with its Encrypt element. */
    public final String body;
    /** The msg_signature query parameter that goes with it. */
    public final String msgSignature;

    private MessageCrypt(String body, String msgSignature) {
        this.body = body;
        this.msgSignature = msgSignature;
    }

    public static MessageCrypt encrypt(String token, String encodingAesKey, String appId, String xml,
                                       String timestamp, String nonce) throws GeneralSecurityException {
        byte[] key = Base64.getDecoder().decode(encodingAesKey + "=");
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        byte[] message = xml.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.writeBytes(random);
        plain.writeBytes(ByteBuffer.allocate(4).putInt(message.length).array());
        plain.writeBytes(message);
        plain.writeBytes(appId.getBytes(StandardCharsets.UTF_8));
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
        String encrypt = Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        // ToUserName is always gh_stub here, where WeChat fills in the receiving account's own
        // original id.
        return new MessageCrypt("<xml><ToUserName><![CDATA[gh_stub]]></ToUserName><Encrypt><![CDATA[" + encrypt + "]]></Encrypt></xml>",
                DigestUtils.sha1Hex(String.join("", parts)));
    }
}

package controller;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HmacSHA256 of a text as Base64. The key is the setting hmac.key (HMAC_KEY).
 */
public class HMACGenerator {

    public static String generateHMAC(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] key = connection.setting("hmac.key", "enterprise-manager").getBytes(StandardCharsets.UTF_8);
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}

package com.video.naruto.shippuden.nativeLibs;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's integrity check and the request signature that the config server verifies.
 */
public class VideoTube {

    private static final String PACKAGE = "com.video.naruto";
    private static final String SECRET = "standin-config-secret-2f9c41";

    private final Context context;

    public VideoTube(Context context) {
        this.context = context;
    }

    /**
     * True only when running under the app's own package.
     */
    public boolean devSakti() {
        return PACKAGE.equals(context.getPackageName());
    }

    /**
     * HMAC-SHA256 of the epoch with the secret shared with the config server, as lowercase hex.
     */
    public String sign(String epoch) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(epoch.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

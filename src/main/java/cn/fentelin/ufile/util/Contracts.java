package cn.fentelin.ufile.util;

import android.app.Activity;
import android.util.Base64;
import android.view.WindowManager;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Address of the current server's NAS HTTP API (set by the login and the current-server subject)
 * and the screen-on state.
 */
public class Contracts {
    public static String HEAD = "http://";
    public static String BASIC_URL = "";
    public static String PORT = "";
    public static String PORT_HTTP = "80";
    /** A transfer is running. */
    public static boolean isTransferring = false;
    /** The audio player is showing. */
    public static boolean isAudioPlayerShowing = false;

    /** RSA public key (X.509, base64) the NAS decrypts user names and passwords with. */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5b6uckOwpczNVx4yjQ2Lrpkdzscrv7KvqhAFAdt2L2hlJnbpe29mm0y61rU9xNpRrppIeOW0yPcUyuiTHhwNrjIVSKXF0Haage3sEnuiJwN7bSbJy4V1Wge0qzHL/yHDLlR6faToZh36HuoKTdgk/E5ZPkHXt6N/9QKArO4uENQIDAQAB";

    /** The API address for this path, "" while no server address is known. */
    public static String getUrl(String path) {
        return BASIC_URL.isEmpty() ? "" : HEAD + BASIC_URL + ":" + PORT_HTTP + path;
    }

    public static PublicKey getPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
    }

    /** Keeps the screen on while a transfer runs or the audio player shows. */
    public static void ScreenON(Activity activity) {
        if (isTransferring || isAudioPlayerShowing) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

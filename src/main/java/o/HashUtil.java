package o;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the device's Settings.Secure.ANDROID_ID.
 */
public class HashUtil {

    /**
     * @return the lowercase hex MD5 of the ANDROID_ID, null where it is missing
     */
    public static String md5(Context context) {
	return digest(context, "MD5");
    }

    /**
     * @return the lowercase hex SHA-1 of the ANDROID_ID, null where it is missing
     */
    public static String sha1(Context context) {
	return digest(context, "SHA-1");
    }

    private static String digest(Context context, String algorithm) {
	if (context == null) {
	    return null;
	}
	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	if (androidId == null) {
	    return null;
	}
	try {
	    byte[] hash = MessageDigest.getInstance(algorithm).digest(androidId.getBytes(StandardCharsets.UTF_8));
	    StringBuilder hex = new StringBuilder();
	    for (byte b : hash) {
		hex.append(String.format("%02x", b));
	    }
	    return hex.toString();
	} catch (NoSuchAlgorithmException e) {
	    return null;
	}
    }
}

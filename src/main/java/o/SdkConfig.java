package o;

import android.content.Context;

/**
 * Keeps the application context that the ad view reads its device facts from.
 */
public class SdkConfig {

    public static Context appContext;

    public SdkConfig(Context context, String publisherId) {
	appContext = context.getApplicationContext();
    }
}

/*
 * Fetches HTML ads by POSTing URL-encoded device, app, network, location and optional user-profile
 * fields to an ad server, then shows the reply inside this WebView and reports the outcome to an
 * AdListener. Construction runs initialize(), which gathers most request values once; configure()
 * adds the slot id, page URL and screen size, and getPostData() turns all of them into the body
 * for each request. getNewAd() does the HTTP exchange on the calling thread and hands the result
 * to the main thread, where the page is loaded under an AdWebViewClient that sets visibility and
 * fires listener callbacks. A Timer running RefreshTask repeats getNewAd(); scheduleRefresh() and
 * onResume() start it and onPause() stops it. Most string constants are rebuilt at run time by
 * decodeString() from the static encodedData table.
 */
package com.renvizo.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import o.AdListener;
import o.AdTouchListener;
import o.HashUtil;
import o.SdkConfig;
import o.UserInfo;

public class RenviZoAdView extends WebView {

    /**
     * Watches one ad page load: an error hides the view and calls onAdFailed, while a finish
     * without a prior error calls onAdLoaded. A single instance is made in initialize() and reused
     * for every load.
     */
    private class AdWebViewClient extends WebViewClient {
	/**
	 * The enclosing ad view.
	 */
	private RenviZoAdView owner;
	/**
	 * Set by onReceivedError and never cleared; since the same client serves every load, once set
	 * it stops onPageFinished from calling onAdLoaded and, on a configured view, keeps later pages
	 * hidden.
	 */
	private boolean errorReceived;
	
	public AdWebViewClient() {
	    owner = RenviZoAdView.this;
	}

	/**
	 * Handles links only while this client is attached; after onPageFinished sets the client to
	 * null, later navigation falls back to WebView's default handling, which hands the URL to the
	 * system rather than loading it here.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    /**
	     * Open all the anchor clicks on the ad by loading them on the WebView.
	     */
	    view.loadUrl(url);
	    // Returning true tells WebView the URL was handled, so only the loadUrl call above
	    // navigates.
	    return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    /*
	     * Remove the client listener when the page finishes loading all
	     * content.
	     */
	    view.setWebViewClient(null);
	    // getNewAd also calls onAdLoaded right after starting a load with content longer than one
	    // character, so a successful ad can reach onAdLoaded from both places.
	    if (!errorReceived) {
		if (owner.adListener != null) {
		    owner.adListener.onAdLoaded();
		}
	    }
	    // An unconfigured view is always shown at the end; a configured one stays hidden when an
	    // error came in, so calling configure() changes how failures look.
	    if (owner.configured) {
		if (errorReceived) {
		    view.setVisibility(View.GONE);
		} else {
		    view.setVisibility(View.VISIBLE);
		}
	    } else {
		view.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
		String failingUrl) {
	    // Recorded before the page finishes so onPageFinished can tell success from failure.
	    errorReceived = true;
	    super.onReceivedError(view, errorCode, description, failingUrl);
	    view.setVisibility(View.GONE);
	    if (owner.adListener != null) {
		owner.adListener.onAdFailed();
	    }

	}
    }

    /**
     * Handle autorefresh implementation.
     */
    private class RefreshTask extends TimerTask {

	private RenviZoAdView owner;

	public RefreshTask() {
	    owner = RenviZoAdView.this;
	}

	@Override
	public void run() {
	    // Runs on the Timer's own thread, so the network request in getNewAd() stays off the main
	    // thread; adView is this view, set in initialize().
	    owner.adView.getNewAd();
	}
    }

    // Encoded string data
    private static final byte encodedData[] = { 21, -22, 99, -71, 2, -15, 51, -34, -17, 11, -13, 17, 23, -23, -15, -3, 8,
	    -3, 7, 34, -37, 8, -9, -62, -11, 13, 37, -70, -3, 12, 38, -59, -15, 0, 32, -17, -2, -8, 10, -6, 2, 40, -62, -1,
	    -17, 52, -48, 17, -13, 10, 39, -12, 7, 1, -3, -6, 1, -12, 0, 4, 54, 11, 0, -50, -3, -15, 69, -51, -3, -5, -8,
	    -4, 12, -11, -5, 75, -53, -12, 2, 62, -62, 12, -15, 0, -3, 12, 2, -19, 11, -6, 1, -13, 10, -14, 3, 6, 5, 54,
	    -53, -12, 1, -6, 15, -9, -6, 70, -66, 3, 63, -34, -17, -2, -8, 10, -6, 2, 28, -37, 8, -9, -66, -15, 14, 5, 42,
	    -57, 11, 7, 48, -12, 43, -20, -3, -13, 36, -67, 15, -25, 17, 5, 15, -19, 4, 69, -57, -12, 7, 1, -62, -1, -17,
	    35, -22, -17, 21, 40, 1, 14, 25, -11, -18, -13, -4, 13, 6, -2, 69, -87, 22, -18, -78, -1, -5, -66, -15, 14, 5,
	    42, -51, 9, 47, -8, -76, 13, -12, 29, -37, 9, 11, 40, -36, -15, 0, 74, -77, 15, -7, 46, 17, -13, -1, 10, -6, 1,
	    32, -19, -12, 8, -2, 3, 11, -17, 18, -17, -33, 79, -33, -35, -15, -59, -15, 0, 26, -15, -13, 53, -59, -6, 2, 40,
	    -2, 11, -1, -7, 14, -5, 10, -11, -8, -62, -1, -17, 51, -44, 1, 26, -37, 9, 11, 40, 3, 0, -72, 67, 5, -10, 13,
	    -1, 41, 27, -6, -6, 4, -21, 22, -1, 8, -74, 15, -25, 17, 5, 39, -62, -1, -17, 32, -15, -13, 53, 11, 7, 48, -62,
	    -1, -17, 38, -34, 3, 11, 39, -35, -5, -8, -4, 12, -11, -5, 56, -35, -15, 32, 15, -7, 2, -15, 36, -17, -2, -8,
	    10, -6, 2, 28, -37, 8, -9, -13, 10, -14, 3, 6, 5, 54, -65, -4, 69, -20, -51, 12, -3, 8, -61, -6, -11, -5, 60, 9,
	    -21, 21, -18, 16, -15, 9, -7, -4, 58, -61, 14, -5, 10, -11, -8, 73, -26, -12, 7, 1, -3, -6, 1, 38, -76, 25, 57,
	    1, -21, -44, 3, 4, -3, 38, 23, -4, -57, -11, 12, -18, 8, 8, -9, -6, 70, -57, 2, -15, 47, -39, 7, -8, 8, -9, -6,
	    1, 49, -55, 37, -13, -6, 25, -19, -12, 8, 61, 1, -65, -12, 7, 1, 69, -2, -50, 43, -45, 47, -59, -5, 0, 9, -13,
	    42, -12, 7, 1, 33, 4, -21, 13, -57, 3, 4, -3, 38, 23, -2, -18, -62, -1, -17, 41, -20, -13, -7, 56, 12, -13, -7,
	    15, 5, -2, -17, -1, 3, 13, -13, 1, 2, -72, 68, -4, -67, -5, -6, 15, -13, 13, -14, -1, 1, 54, -2, -17, 11, -13,
	    13, -11, -5, -65, 2, -9, 10, -1, -13, 53, -77, -1, 19, -19, 15, 40, -59, -3, -17, 7, 5, -11, 55, -78, 19, -6,
	    -12, 54, -84, 17, -7, 51, -37, -13, 0, 3, -3, 50, -26, 0, 26, -41, -6, 10, -51, 21, -2, -11, -4, 11, -6, 1, -12,
	    1, 0, 9, 2, -17, 11, -13, 13, -11, -5, -6, -6, 4, -21, 22, 7, -79, 20, 36, -67, -5, 11, -12, 2, 8, 40, -13, 10,
	    -14, 3, 6, 5, 54, -64, 9, -15, 70, -21, -44, 1, 0, 9, 2, -17, 11, -13, 13, -11, -5, 44, -20, -13, 13, -6, 2,
	    -13, -65, 6, -8, 5, 39, -82, -3, 7, 0, 5, -5, 7, 14, 3, -3, 2, -15, 38, -23, -18, 54, -35, 42, 26, -44, -35, 14,
	    -3, -5, -5, 7, 71, -46, -23, -18, 87, -33, -35, -70, -3, 12, 2, -11, 7, 40, -37, 3, 2, -8, 2, -5, 7, 71, -73, 3,
	    70, -83, 14, -13, -4, 13, 6, -2, 69, -73, -10, 83, -82, -3, 7, 0, 5, -5, 7, -35, -13, 48, -45, 10, -14, 3, 6, 5,
	    51, 3, -9, 9, 47, -78, 15, -14, -1, 55, -55, 2, -3, 16, -13, 10, -14, 3, 6, 5, 54, -53, -12, 1, -6, 15, -9, -6,
	    70, -66, 3, 63, -34, -17, -2, -8, 10, -6, 2, 24, -20, -13, 13, -6, 2, -13, -37, -13, 0, 3, -3, 50, -26, 0, 26,
	    -45, -20, -11, 6, -9, -3, 5, 8, 1, 15, 3, 6, 7, -51, 21, -2, -11, -4, 11, -6, 1, -16, 17, -13, 10, -2, 13, -7,
	    -3, 7, 56, -59, -15, 0, 34, -19, -12, 8, 40, -62, -1, -17, 41, -34, 11, -1, -7, 47 };
    // Offset used when building the decode arguments
    private static int flagBase = 144;

    /**
     * These fields all start from the same decodeString result; initialize() replaces most of
     * them, and configure() replaces slotId and screenSize.
     */
    private String slotId = decodeString(encodedData[2], 541, encodedData[25]);
    private String deviceModel = decodeString(encodedData[2], 541, encodedData[25]);
    private String deviceBrand = decodeString(encodedData[2], 541, encodedData[25]);
    private String appKey = decodeString(encodedData[2], 541, encodedData[25]);
    private String deviceName = decodeString(encodedData[2], 541, encodedData[25]);
    private String deviceManufacturer = decodeString(encodedData[2], 541, encodedData[25]);
    private String osVersion = decodeString(encodedData[2], 541, encodedData[25]);
    private String screenSize = decodeString(encodedData[2], 541, encodedData[25]);
    private String md5Hash = decodeString(encodedData[2], 541, encodedData[25]);
    private String sha1Hash = decodeString(encodedData[2], 541, encodedData[25]);
    private String userAgent = decodeString(encodedData[2], 541, encodedData[25]);
    private String appPackage = decodeString(encodedData[2], 541, encodedData[25]);
    private String appName = decodeString(encodedData[2], 541, encodedData[25]);
    /**
     * Set only by configure(); getPostData() calls toString() on it, so before configure() the
     * body stops after the slot id pair.
     */
    private String pageUrl;
    private boolean testMode;
    private Timer refreshTimer;
    /**
     * Milliseconds between refreshes: 30000 after initialize(), changed by setRefreshTime(); zero
     * or less means no repeating timer.
     */
    private long refreshIntervalMs;
    private AdListener adListener;
    /**
     * Reused for every request and cleared at the start of getPostData(), which is synchronized so
     * a refresh and a manual call cannot mix their bodies.
     */
    private StringBuffer postBuffer;
    private Context context;
    private AdWebViewClient webViewClient;
    private boolean debugMode = false;
    private String locale = decodeString(encodedData[2], 541, encodedData[25]);
    private String appVersion = decodeString(encodedData[2], 541, encodedData[25]);
    private String connectionType = decodeString(encodedData[2], 541, encodedData[25]);
    private String coordinates = decodeString(encodedData[2], 541, encodedData[25]);
    private UserInfo.Profile userProfile;
    /**
     * Always this view once initialize() runs; the refresh task and the main-thread runnables
     * reach the view through it.
     */
    RenviZoAdView adView;
    /**
     * Set by configure() and read by AdWebViewClient to decide whether failed pages stay hidden.
     */
    boolean configured;
    private String adServerKey = decodeString(encodedData[618], (short) (flagBase | 0x169), ((byte) - encodedData[252]));
    private String adServerParam = decodeString((byte) 93, 223, encodedData[4]);
    
    public static String sdkLabel;
    private String clientId = decodeString(encodedData[33], (short) (encodedData[33] | 0x1a7), encodedData[193]);
    private String clientVersion = decodeString((byte) 93, 709, encodedData[41]);
    /**
     * Read by initialize(), so it must be set before a view is constructed; the value at that
     * moment becomes appKey in every request.
     */
    public static String publisherId;
    private static final String SDK_VERSION = "SdkAndroid1.7";
    private static final String ADQTAG = "AdViewSdk";
    static final String SERVER_URL = "http://ads.adserver.example/mapp";

    static {
	// Static initializers run in source order, so encodedData and flagBase above are already set
	// when these decode calls run.
	sdkLabel = decodeString((byte) 94, 305, encodedData[486]);
	decodeString((byte) 94, 510, encodedData[486]);
    }

    /*
     * Returns the listener registered on the given view.
     */
    public static AdListener getAdListener(RenviZoAdView instance) {
	return instance.adListener;
    }

    /**
     * Each constructor stores the context before initialize(), which reads it for system services,
     * package data and resources; field initializers, including their decodeString calls, have
     * already run right after the super call.
     */
    public RenviZoAdView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	this.context = context;
	initialize();
    }

    public RenviZoAdView(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
	initialize();
    }

    /**
     * Only this form sets debugMode, and it does so before initialize().
     */
    public RenviZoAdView(ContextWrapper contextWrapper, boolean mode) {
	super(contextWrapper);
	context = contextWrapper;
	debugMode = mode;
	initialize();
    }

    /**
     * @param appPackage
     *            , set the app package, also used when checking whether the
     *            app is running in the foreground
     */
    public void setAppPackage(String appPackage) {
	this.appPackage = appPackage;

    }

    /**
     * @param appName
     *            , set the app name default will be the invoking app name
     */
    public void setAppName(String appName) {
	this.appName = appName;

    }

    /**
     * Builds the request body as name=value pairs: each name comes from decodeString and each
     * value is URL-encoded with a charset name that also comes from decodeString. Any exception,
     * such as a null value or an unsupported charset name, stops the building early, but the pairs
     * appended so far are still returned.
     */
    private synchronized String getPostData() {
	postBuffer.setLength(0);
	try {
	    postBuffer
		    .append(decodeString((byte) 93, 493, encodedData[95])
			    + URLEncoder.encode(slotId, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 92, 270, encodedData[95])
			    + URLEncoder.encode(pageUrl.toString(), decodeString((byte) 95, 604, encodedData[225])));
	    // Test mode adds a flag with no value.
	    if (testMode) {
		postBuffer.append(decodeString((byte) 90, 89, encodedData[95]));
	    }
	    postBuffer
		    .append(decodeString((byte) encodedData[649], 578, encodedData[95])
			    + URLEncoder.encode(decodeString((byte) encodedData[618], 103, encodedData[424]), decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 96, (short) (flagBase | 0x49), encodedData[95])
			    + URLEncoder.encode(userAgent, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 90, 587, encodedData[95])
			    + URLEncoder.encode(md5Hash, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 89, 640, encodedData[95])
			    + URLEncoder.encode(sha1Hash, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 90, (short) encodedData[33], encodedData[95])
			    + URLEncoder.encode(deviceBrand, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 90, 718, encodedData[95])
			    + URLEncoder.encode(deviceModel, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 92, 487, encodedData[95])
			    + URLEncoder.encode(osVersion, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 91, 324, encodedData[95])
			    + URLEncoder.encode(deviceName, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 91, (short) (flagBase | 0x14d), encodedData[95])
			    + URLEncoder.encode(deviceManufacturer, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 91, 612, encodedData[95])
			    + URLEncoder.encode(screenSize, decodeString((byte) 95, 604, encodedData[225])));
	    // connectionType and coordinates are null when their lookups failed during initialize(),
	    // and then their pairs are left out.
	    if (connectionType != null) {
		postBuffer
			.append(decodeString((byte) (encodedData[618] + 1), 521, encodedData[95])
				+ URLEncoder.encode(connectionType, decodeString((byte) 95, 604, encodedData[225])));
	    }
	    postBuffer
		    .append(decodeString((byte) (encodedData[618] + 1), (short) ((byte) (encodedData[618] + 1) | 0x281), encodedData[95])
			    + URLEncoder.encode(appPackage, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 91, (short) encodedData[16], encodedData[95])
			    + URLEncoder.encode(appName, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 92, 541, encodedData[95])
			    + URLEncoder.encode(appVersion, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 92, (short) (flagBase - 5), encodedData[95])
			    + URLEncoder.encode(locale, decodeString((byte) 95, 604, encodedData[225])));
	    postBuffer
		    .append(decodeString((byte) 94, (short) (flagBase | 0x21), encodedData[95])
			    + URLEncoder.encode(appKey, decodeString((byte) 95, 604, encodedData[225])));
	    if (coordinates != null) {
		postBuffer
			.append(decodeString((byte) 95, (short) (flagBase | 0x24d), encodedData[95])
				+ URLEncoder.encode(coordinates, decodeString((byte) 95, 604, encodedData[225])));
	    }

	    // Profile fields are optional: strings are sent only when non-null and numbers only when
	    // positive, so an age of 0 sends nothing.
	    if (userProfile != null) {
		if (userProfile.getAge() > 0) {
		    // Numbers are appended as plain digits without URL encoding.
		    postBuffer.append(decodeString((byte) 95, 534, encodedData[95]) + userProfile.getAge());
		}
		if (userProfile.getBirthDate() != null) {
		    postBuffer
			    .append(decodeString((byte) 93, 276, encodedData[95])
				    + URLEncoder.encode(userProfile.getBirthDate(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getGender() != null) {
		    postBuffer
			    .append(decodeString((byte) 94, 428, encodedData[95])
				    + URLEncoder.encode(userProfile.getGender(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getMaritalStatus() != null) {
		    postBuffer
			    .append(decodeString((byte) 95, 737, encodedData[95])
				    + URLEncoder.encode(userProfile.getMaritalStatus(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getIncome() > 0) {
		    postBuffer.append(decodeString((byte) 92, (short) (flagBase | 0x46), encodedData[95]) + userProfile.getIncome());
		}
		if (userProfile.getEducation() != null) {
		    postBuffer
			    .append(decodeString((byte) 92, 283, encodedData[95])
				    + URLEncoder.encode(userProfile.getEducation(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getCity() != null) {
		    postBuffer
			    .append(decodeString((byte) 89, 300, encodedData[95])
				    + URLEncoder.encode(userProfile.getCity(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getArea() != null) {
		    postBuffer
			    .append(decodeString((byte) 94, 263, encodedData[95])
				    + URLEncoder.encode(userProfile.getArea(), decodeString((byte) 95, 604, encodedData[225])));
		}
		if (userProfile.getKeywords() != null) {
		    postBuffer
			    .append(decodeString((byte) 95, 258, encodedData[95])
				    + URLEncoder.encode(userProfile.getKeywords(), decodeString((byte) 95, 604, encodedData[225])));
		}
	    }
	} catch (Exception e) {
	    // Send whatever was appended so far.
	}
	return postBuffer.toString();
    }

    /**
     * Reports whether packageName appears in any process whose importance is foreground or
     * visible; other processes are skipped. A null process list, which getRunningAppProcesses may
     * return, gives false.
     */
    private static boolean isPackageRunning(Context context, String packageName) {
	decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
	decodeString(encodedData[105], 132, encodedData[151]);
	boolean found = false;
	ActivityManager activityManager = (ActivityManager) context.getSystemService(decodeString((byte) 92, 290, (byte) - encodedData[324]));
	List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
	if (processes != null) {
	    for (int processIndex = 0; processIndex < processes.size(); processIndex++) {
		int importance = processes.get(processIndex).importance;
		// Only foreground and visible processes are checked.
		if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
			&& importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
		    continue;
		}
		// One process can host several packages, so every name in pkgList is compared exactly; the
		// loop keeps going after a match.
		String[] packages = processes.get(processIndex).pkgList;
		for (int packageIndex = 0; packageIndex < packages.length; packageIndex++) {
		    if (packages[packageIndex].equals(packageName)) {
			found = true;
		    }
		}
	    }
	}
	decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
	decodeString((byte) 89, 600, encodedData[6]);
	if (!found) {
	    decodeString((byte) 96, 590, encodedData[33]);
	}
	decodeString((byte) 92, 172, encodedData[33]);
	return found;
    }

    /**
     * Collects request values once at construction; anything thrown and not caught inside is
     * rethrown through sneakyThrow, so a failure here fails the constructor.
     */
    private void initialize() {
	try {
	    setBackgroundColor(Color.TRANSPARENT);
	    testMode = false;
	    // The WebView's default user agent is captured here and sent with every request.
	    userAgent = getSettings().getUserAgentString();
	    // Enable JS if required.
	    getSettings().setJavaScriptEnabled(true);

	    // Created ahead of the HashUtil calls, which read the static SdkConfig.appContext.
	    new SdkConfig(context, publisherId);

	    HashMap<String, String> androidParams = new HashMap<String, String>();

	    String md5 = HashUtil.md5(SdkConfig.appContext);
	    String sha = HashUtil.sha1(SdkConfig.appContext);

	    // Add the values
	    androidParams.put("md5", md5 != null ? md5 : "-");
	    // A null hash is stored as "-" so the map never holds null for these two keys.
	    androidParams.put("sha1", sha != null ? sha : "-");

	    // Read back through decoded keys; a key matching neither entry leaves the field null.
	    md5Hash = androidParams.get(decodeString((byte) 97, 91, ((byte) - encodedData[194])));
	    sha1Hash = androidParams.get(decodeString((byte) 96, 480, encodedData[649]));
	    appKey = publisherId;

	    // Each line reads a public static String field by reflection from a class named by a
	    // decoded string, get(null) meaning no instance; a missing class or field is not caught
	    // here and fails construction.
	    deviceBrand = (String) Class.forName(decodeString(((byte) - encodedData[502]), (short) (flagBase | 0x12b), ((byte) - encodedData[324]))).getField(decodeString((byte) 95, 530, ((byte) - encodedData[413]))).get(null);
	    deviceModel = (String) Class.forName(decodeString(((byte) - encodedData[502]), (short) (flagBase | 0x12b), ((byte) - encodedData[324]))).getField(decodeString((byte) 95, (short) encodedData[212], encodedData[19])).get(null);
	    deviceName = (String) Class.forName(decodeString(((byte) - encodedData[502]), (short) (flagBase | 0x12b), ((byte) - encodedData[324]))).getField(decodeString((byte) (encodedData[618] + 1), 316, ((byte) - encodedData[413]))).get(null);
	    deviceManufacturer = (String) Class.forName(decodeString(((byte) - encodedData[502]), (short) (flagBase | 0x12b), ((byte) - encodedData[324]))).getField(decodeString((byte) 93, 552, encodedData[128])).get(null);

	    osVersion = Build.VERSION.RELEASE;
	    appPackage = context.getPackageName();
	    // May return null, which drops the connection pair from requests; it is read once, so a
	    // later network change is not seen.
	    connectionType = getDataConnectionType();

	    try {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
		    Object packageInfo;
		    try {
			// Reflection wraps failures in InvocationTargetException, so rethrowing the cause lets
			// a NameNotFoundException reach the catch below, which leaves appVersion and appName
			// as they were.
			packageInfo = Class.forName(decodeString(encodedData[253], (short) (encodedData[215] + 1), ((byte) - encodedData[324]))).getMethod(decodeString(((byte) (encodedData[618] - 1)), 456, encodedData[614]), new Class[] { String.class, Integer.TYPE }).invoke(packageManager, new Object[] { appPackage, Integer.valueOf(0) });
		    } catch (Throwable e) {
			// Unwrap the exception thrown by the reflected call.
			throw e.getCause();
		    }
		    // Reads a field, named by a decoded string, from the object returned above and casts
		    // it to String.
		    appVersion = (String) Class.forName(decodeString(encodedData[105], (short) (flagBase | 0x20d), ((byte) - encodedData[324]))).getField(decodeString((byte) 89, 562, ((byte) (encodedData[618] - 1)))).get(packageInfo);
		    // The label replaces appName only when non-null; otherwise the earlier value stays.
		    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    if (applicationInfo != null) {
			CharSequence label = packageManager.getApplicationLabel(applicationInfo);
			if (label != null) {
			    appName = label.toString();
			}
		    }
		}
	    } catch (PackageManager.NameNotFoundException ignore) {
	    }

	    // Check for user coordinates.
	    locale = context.getResources().getConfiguration().locale.toString();
	    // Coordinates are looked up once here, not per request, so every later ad request repeats
	    // the same position.
	    coordinates = getLocCoordinates();

	    // Create the web view client.
	    webViewClient = new AdWebViewClient();
	    adView = this;

	    adListener = null;
	    refreshTimer = null;

	    // Created here rather than at the field, so getPostData() relies on initialize() having
	    // reached this line.
	    postBuffer = new StringBuffer();
	    refreshIntervalMs = 30 * 1000;
	} catch (Throwable t) {
	    // sneakyThrow never returns; the throw keyword is there only so the compiler accepts that
	    // this path ends.
	    throw sneakyThrow(t);
	}
    }

    /**
     * Returns the last known position from the best enabled provider for fine accuracy and low
     * power, or null. getBestProvider may return null, which makes getLastKnownLocation throw, and
     * a missing location permission throws SecurityException; both end in the empty catch, so
     * callers see a string or null.
     */
    private String getLocCoordinates() {
	String locationCoords = null;
	try {
	    LocationManager locationManager;

	    locationManager = (LocationManager) context.getSystemService(decodeString((byte) 92, 676, (byte) - encodedData[182]));
	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(true);
	    criteria.setPowerRequirement(Criteria.POWER_LOW);

	    // Passing true limits the choice to enabled providers.
	    String provider = locationManager.getBestProvider(criteria, true);
	    // Look for the last known location.
	    Location location = locationManager.getLastKnownLocation(provider);
	    if (location != null) {
		// Latitude and longitude are joined by a decoded separator, e.g. 12.5 and 34.25 give
		// "12.5", the separator, then "34.25".
		locationCoords = location.getLatitude() + decodeString(encodedData[2], 546, encodedData[29]) + location.getLongitude();
	    }
	} catch (Exception e) {
	}
	return locationCoords;
    }

    /**
     * Describes the active network: wifi gives one decoded constant, mobile a decoded prefix
     * followed by the subtype number, and any other type its type and subtype numbers around a
     * decoded separator. Any Exception, including the NullPointerException from a null NetworkInfo
     * when no network is active, gives null; it declares Throwable because the unwrapped cause of
     * the reflective call may be an Error.
     */
    private String getDataConnectionType() throws Throwable {
	try {
	    Object connectivityManager = context.getSystemService(decodeString((byte) (encodedData[618] + 1), 234, encodedData[253]));
	    NetworkInfo networkInfo;
	    try {
		byte classKey = encodedData[66];
		Class<?> managerClass = Class.forName(decodeString(classKey, (short) (classKey | 0x8a), ((byte) - encodedData[324])));
		byte methodKey = (byte) (encodedData[215] + 1);
		// Calls a no-argument method, named by a decoded string, on the service object above
		// through a class also named by a decoded string; the null arrays mean no parameter types
		// and no arguments.
		networkInfo = (NetworkInfo) managerClass.getMethod(decodeString(methodKey, (short) (methodKey | 0x2a4), encodedData[614]), ((Class<?>[]) (null))).invoke(connectivityManager, ((Object[]) (null)));
	    } catch (Throwable e) {
		// Unwrap the exception thrown by the reflected call.
		throw e.getCause();
	    }

	    int conntype = networkInfo.getType();
	    int subType = networkInfo.getSubtype();
	    if (conntype == ConnectivityManager.TYPE_WIFI) {
		return decodeString((byte) 96, 165, encodedData[618]);
	    }
	    if (conntype != ConnectivityManager.TYPE_MOBILE) {
		return conntype + decodeString(encodedData[2], 541, encodedData[25]) + subType;
	    }
	    // Mobile example: subtype 13 gives the decoded prefix followed by "13".
	    return decodeString((byte) 93, (short) encodedData[122], ((byte) - encodedData[194])) + subType;
	} catch (Exception e) {
	    return null;
	}
    }

    /*
     * Provide a simple way for clients to retrieve new ad. The request is made
     * in the calling thread; the ad is shown and the listener is called in the
     * UI thread. The client can configure the auto refresh, which runs on a
     * single timer.
     */
    public void getNewAd() {
	// The decoded results below are not used.
	decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
	decodeString((byte) - encodedData[182], 162, encodedData[614]);
	isPackageRunning(context, appPackage);
	// Built before connecting, from the fields as they stand at call time.
	String postData = getPostData();
	HttpURLConnection conn = null;
	try {
	    // The server URL comes from decodeString; the same call supplies the base URL for
	    // loadDataWithBaseURL below, so relative links in the ad resolve against it.
	    URL url = new URL(decodeString(((byte) - encodedData[252]), (short) (flagBase | 0x22f), ((byte) - encodedData[252])));
	    conn = (HttpURLConnection) url.openConnection();
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    // The slot id goes out both in a request header, named by a decoded string, and in the
	    // body.
	    conn.setRequestProperty(decodeString((byte) 89, 630, encodedData[298]), slotId);
	    // setFollowRedirects is static: it changes the default for HttpURLConnection objects
	    // created afterwards in the whole process, not for the connection already opened above.
	    HttpURLConnection.setFollowRedirects(true);
	    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
	    // getBytes() uses the platform default charset; every value in the body is already
	    // URL-encoded.
	    out.write(postData.getBytes()); // write POST data
	    out.flush();
	    out.close();
	    // For status 400 and above getInputStream throws IOException, so those replies end in the
	    // IOException branch and never reach the code check below.
	    InputStream in = conn.getInputStream();

	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    StringBuffer buffer = new StringBuffer();
	    String line;
	    while ((line = reader.readLine()) != null) {
		buffer.append(line);
		// Each line ending is replaced by a carriage return, so reply lines a and b become a, CR,
		// b, CR.
		buffer.append('\r');
	    }
	    reader.close();
	    final String adContent = buffer.toString();
	    
	    // Only 200 counts as success; another code below 400, such as 204, loads an empty page and
	    // calls onAdFailed.
	    final int respCode = conn.getResponseCode();
	    // Everything that touches the view or the listener runs on the main thread.
	    runOnUiThread(new Runnable() {
		public void run() {
		    String htmlContent = adContent;
		    if (respCode == HttpURLConnection.HTTP_OK) {
			// Handling intercept calls
			if (adListener != null) {
			    htmlContent = adListener.interceptContent(htmlContent);
			}
			// Null, or content of at most one character, becomes empty; e.g. a reply of one empty
			// line reads back as a single CR and so counts as no ad, as does a null from
			// interceptContent.
			htmlContent = htmlContent != null && htmlContent.length() > 1 ? htmlContent : "";
			if (debugMode) {
			}
			// Must precede the load, because onPageFinished detached the client after the previous
			// ad; without it the error and finish callbacks would not run for this one.
			adView.setWebViewClient(webViewClient);
			// No history URL is passed.
			adView.loadDataWithBaseURL(decodeString(((byte) - encodedData[252]), (short) (flagBase | 0x22f), ((byte) - encodedData[252])), htmlContent, decodeString((byte) 91, 620, ((byte) - encodedData[502])), decodeString((byte) 95, 604, encodedData[225]), null);
			// A new touch listener is set for each loaded ad, replacing the previous one.
			adView.setOnTouchListener(new AdTouchListener(RenviZoAdView.this));
			// In case of new ad , call the listeners only if the client
			// has added the listener
			if (adListener != null) {
			    // onNoAd covers the emptied content from above; the empty page is still loaded.
			    if (htmlContent.length() > 1) {
				adListener.onAdLoaded();
				adListener.onAdContent(htmlContent);
			    } else {
				adListener.onNoAd();
			    }
			}
		    } else {
			decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
			decodeString((byte) 94, 546, encodedData[197]);
			// Clears the view by loading empty data with the same MIME type and encoding as an ad.
			adView.loadData("", decodeString((byte) 91, 620, ((byte) - encodedData[502])), decodeString((byte) 95, 604, encodedData[225]));
			if (adListener != null) {
			    adListener.onAdFailed();
			}
		    }
		}
	    });
	} catch (MalformedURLException e) {
	    decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
	    decodeString(encodedData[66], (short) encodedData[128], encodedData[33]);
	    runOnUiThread(new Runnable() {
		public void run() {
		    if (adListener != null) {
			adListener.onAdFailed();
		    }
		}
	    });
	} catch (IOException e) {
	    decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
	    decodeString(encodedData[215], (short) (flagBase | 0x6e), encodedData[33]);
	    runOnUiThread(new Runnable() {
		public void run() {
		    if (adListener != null) {
			adListener.onAdFailed();
		    }
		}
	    });
	} finally {
	    // Runs on every path, including after the UI task is posted, since the reply is already
	    // held in memory.
	    if (conn != null) {
		conn.disconnect();
	    }
	}
	decodeString((byte) (encodedData[618] - 1), (short) (flagBase | 0x145), encodedData[424]);
    }

    /*
     * Runs the task at once in the UI thread, else posts it there.
     */
    private void runOnUiThread(Runnable task) {
	// Runs the task directly when already on the main thread, so the listener is called before
	// getNewAd returns in that case.
	if (Looper.myLooper() == Looper.getMainLooper()) {
	    task.run();
	} else {
	    // A new Handler on the main looper queues the task; it runs once the main thread reaches
	    // it.
	    new Handler(Looper.getMainLooper()).post(task);
	}
    }

    /**
     * Provide a simple way for clients to configure the code for testing mode.
     * Ad requests then carry the test flag.
     */
    public void setTestMode() {
	testMode = true;
    }

    /*
     * Provide a way for clients to seed the preferred refresh time. Values
     * from 0 to 15 are raised to 15, negative values disable auto refresh.
     * 
     * @param The refresh interval in seconds.
     */
    public void setRefreshTime(long newTime) {
	if (newTime >= 0) {
	    if (newTime <= 15) {
		newTime = 15;
	    }
	}
	// Example: 10 becomes 15 and gives 15000 ms; 60 gives 60000 ms; -1 gives -1000 ms, which
	// onResume() skips and scheduleRefresh() treats as a single run.
	refreshIntervalMs = 1000 * newTime;
    }

    /**
     * Provide a way for the clients of this class to register for ad events. The
     * events occur during ad download, display and failure cases.
     * 
     * @param listener
     */
    public void setAdListener(AdListener listener) {
	adListener = listener;
    }

    public void setUserProfile(UserInfo.Profile userprofile) {
	userProfile = userprofile;
    }

    /**
     * Supplies per-placement values; the display size is read once here, so a later rotation is
     * not reflected in screenSize.
     */
    public final void configure(String slotId, ContextWrapper contextWrapper, String pageUrl) {
	Display display;

	display = ((WindowManager) contextWrapper.getSystemService(decodeString((byte) 94, 526, encodedData[618]))).getDefaultDisplay();
	// Width and height in pixels joined by a decoded separator, e.g. 720 and 1280 give "720", the
	// separator, then "1280".
	screenSize = display.getWidth() + decodeString(encodedData[2], (short) encodedData[122], (byte) (encodedData[618] + 1)) + display.getHeight();
	this.slotId = slotId;
	this.pageUrl = pageUrl;
	configured = true;
    }

    @Override
    public void onPause() {
	// A cancelled Timer cannot be scheduled again, so the field is cleared and onResume() or
	// scheduleRefresh() makes a new one; a request already running still finishes.
	if (refreshTimer != null) {
	    refreshTimer.cancel();
	    refreshTimer = null;
	}
    }

    @Override
    public void onResume() {
	// Unlike scheduleRefresh(), the first refresh waits a whole interval, and nothing starts when
	// the interval is zero or less or a timer already exists.
	if (refreshIntervalMs > 0 && refreshTimer == null) {
	    refreshTimer = new Timer();
	    refreshTimer.schedule(new RefreshTask(), refreshIntervalMs, refreshIntervalMs);
	}
    }

    /**
     * Schedule refresh.
     */
    public final void scheduleRefresh() {
	// At most one timer is held; a call while one exists does nothing.
	if (refreshTimer != null) {
	    return;
	}
	if (refreshIntervalMs > 0) {
	    refreshTimer = new Timer();
	    // The first request fires after 10 ms, then once every interval.
	    refreshTimer.schedule(new RefreshTask(), 10L, refreshIntervalMs);
	} else {
	    refreshTimer = new Timer();
	    // With no positive interval the task runs once; the spent timer stays in the field, so
	    // later calls return early until onPause() clears it.
	    refreshTimer.schedule(new RefreshTask(), 10L);
	}
    }

    /**
     * Rebuilds a string from encodedData: the first byte is seed + 32, and each following byte is
     * the previous one minus the next table entry, starting at index 760 - offsetKey. The length
     * is 100 - lengthKey, so 97 gives three bytes; lengthKey must be below 100 and the read range
     * must stay inside the table, or an array exception is thrown.
     */
    private static String decodeString(byte lengthKey, int offsetKey, int seed) {
	int value = seed + 32;
	int index = 759 - offsetKey;
	int length = 100 - lengthKey;
	byte outputData[] = new byte[length];
	int i = 0;
	while (true) {
	    // The cast keeps only the low 8 bits, so the running int may move outside byte range
	    // without changing the result.
	    outputData[i++] = (byte) value;
	    if (i == length)
		break;
	    value -= encodedData[++index];
	}
	// String(byte[], int) with a high byte of 0 maps each byte to the char of its unsigned value,
	// and intern() returns the shared copy, so repeated calls yield the same instance.
	return new String(outputData, 0).intern();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is erased at run time, so the original throwable is thrown unchanged while
	// callers see T inferred as an unchecked type and need no throws clause.
	throw (T) thrown;
    }

}

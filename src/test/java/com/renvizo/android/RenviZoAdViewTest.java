/*
 * Tests the ad view under Robolectric against a local HTTP ad server, which the view reaches
 * through the JVM's HTTP proxy properties. setUp starts that server on a free port and points the
 * proxy at it; tearDown stops it and clears both the proxy and the static publisher id, so no test
 * leaks state into the next. The server echoes every form field of the request into the ad as a
 * name=value list item. Tests therefore check what the request carried by searching or counting
 * those items in the HTML last loaded into the view. A recording listener captures the callbacks
 * in order for comparison.
 */
package com.renvizo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import o.AdListener;
import o.AdTouchListener;
import o.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class RenviZoAdViewTest {

    private static final String SLOT = "slot-test-42";
    private static final String PAGE = "http://page.test/home";

    /** Records the events of the ad view, in order. */
    private static class RecordingListener implements AdListener {
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Starts with zero permits and onAdContent releases one per delivered ad, so each awaitContent
	 * consumes exactly one delivery.
	 */
	final Semaphore contents = new Semaphore(0);
	volatile String content;
	volatile Thread contentThread;
	/**
	 * Left null, interceptContent hands the content back unchanged.
	 */
	String replacement;

	public void onAdLoaded() {
	    events.add("loaded");
	}

	public void onAdFailed() {
	    events.add("failed");
	}

	public void onNoAd() {
	    events.add("noAd");
	}

	public void onAdContent(String html) {
	    events.add("content");
	    content = html;
	    contentThread = Thread.currentThread();
	    contents.release();
	}

	public String interceptContent(String html) {
	    return replacement != null ? replacement : html;
	}
    }

    private Activity activity;
    private HttpServer server;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws IOException {
	activity = Robolectric.buildActivity(Activity.class).setup().get();
	// As a real app's manifest does.
	shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "3.1-test";
	// Port 0 takes a free port; only SLOT is served, so any other slot gets an empty body.
	server = AdServer.start(0, SLOT);
	proxyTo(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
	server.stop(0);
	System.clearProperty("http.proxyHost");
	System.clearProperty("http.proxyPort");
	// The field is static, so a value set by one test would otherwise reach the next.
	RenviZoAdView.publisherId = null;
    }

    private static void proxyTo(int port) {
	System.setProperty("http.proxyHost", "127.0.0.1");
	System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private RenviZoAdView newView(String slot) {
	RenviZoAdView view = new RenviZoAdView(activity, false);
	view.configure(slot, activity, PAGE);
	view.setAdListener(listener);
	return view;
    }

    private static String loaded(RenviZoAdView view) {
	// The HTML last passed to loadDataWithBaseURL, which is what the view shows.
	return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the UI thread's tasks until an ad reaches the listener, for ten seconds at most. */
    private boolean awaitContent() throws InterruptedException {
	// 200 rounds of a 50 ms wait make the ten seconds; each round first runs the main looper's
	// queued tasks, so work posted to the UI thread gets its turn.
	for (int wait = 0; wait < 200; wait++) {
	    shadowOf(Looper.getMainLooper()).idle();
	    if (listener.contents.tryAcquire(50, TimeUnit.MILLISECONDS)) {
		return true;
	    }
	}
	return false;
    }

    private static int occurrences(String html, String text) {
	// A limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
	// "a<li>b<li>" splits into 3 pieces, giving 2. The text is used as a regex.
	return html.split(text, -1).length - 1;
    }

    @Test
    public void aClosedServerFailsTheRequest() throws IOException {
	int closedPort;
	// Binding and then closing a socket leaves a port where nothing listens, so the view's
	// connection is refused.
	try (ServerSocket socket = new ServerSocket(0)) {
	    closedPort = socket.getLocalPort();
	}
	proxyTo(closedPort);
	newView(SLOT).getNewAd();
	assertEquals(List.of("failed"), listener.events);
    }

    @Test
    public void anAdIsLoadedAndReported() {
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	String html = loaded(view);
	// SLOT shows up as the link text, and PAGE as the value of one echoed field.
	assertTrue(html, html.contains(SLOT) && html.contains("=" + PAGE + "<"));
	assertEquals(List.of("loaded", "content"), listener.events);
	assertEquals(html, listener.content);
	assertTrue(shadowOf(view).getOnTouchListener() instanceof AdTouchListener);
    }

    @Test
    public void aSlotWithoutAdReportsNoAd() {
	newView("slot-unsold").getNewAd();
	// This slot isn't served, so the server answers with an empty body.
	assertEquals(List.of("noAd"), listener.events);
    }

    @Test
    public void theInterceptedContentIsWhatIsLoaded() {
	listener.replacement = "<p>rewritten by the app</p>";
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	assertEquals(listener.replacement, loaded(view));
	assertEquals(listener.replacement, listener.content);
    }

    @Test
    public void theRequestCarriesDeviceAndAppFacts() {
	Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d0a2b3c4d5e");
	RenviZoAdView.publisherId = "pub-test-7";
	RenviZoAdView view = newView(SLOT);
	view.setAppPackage("com.example.shop");
	view.setAppName("Example Shop");
	view.getNewAd();
	String html = loaded(view);
	for (String value : new String[] { "227d9a714ef4fbe6890d18a3f000fb8e", "ea27351d80020aabd852191e3b04013d0a11e3e8",
		"com.example.shop", "Example Shop", "pub-test-7" }) {
	    // Matching "=value</li>" requires each value to be a whole field value, not part of a
	    // longer one.
	    assertTrue(value + " in " + html, html.contains("=" + value + "</li>"));
	}
    }

    @Test
    public void aDeviceWithoutIdSendsDashes() {
	Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	// With no ID, the test expects exactly two fields whose value is "-".
	assertEquals(2, occurrences(loaded(view), "=-</li>"));
    }

    @Test
    public void testModeAddsAField() {
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	int before = occurrences(loaded(view), "<li>");
	view.setTestMode();
	view.getNewAd();
	// Test mode must add exactly one field to the request.
	assertEquals(before + 1, occurrences(loaded(view), "<li>"));
    }

    @Test
    public void theProfileSendsOnlyItsSetFields() {
	RenviZoAdView.publisherId = "pub-test-7";
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	int before = occurrences(loaded(view), "<li>");
	UserInfo.Profile profile = new UserInfo.Profile();
	profile.setAge(34);
	profile.setCity("Lyon");
	profile.setKeywords("mountain bikes");
	view.setUserProfile(profile);
	view.getNewAd();
	String html = loaded(view);
	// Only age, city and keywords were set; the unset strings are null and income is 0, so exactly
	// three fields are added.
	assertEquals(before + 3, occurrences(html, "<li>"));
	assertTrue(html, html.contains("=34</li>") && html.contains("=Lyon</li>") && html.contains("=mountain bikes</li>"));
    }

    @Test
    public void autoRefreshBringsAdsUntilPaused() throws InterruptedException {
	RenviZoAdView view = newView(SLOT);
	view.scheduleRefresh();
	assertTrue(awaitContent());
	// The timer fetches the ad; the UI thread shows it and tells the listener.
	assertSame(Thread.currentThread(), listener.contentThread);
	view.onPause();
	// Only a stopped and cleared timer lets a new one start.
	view.scheduleRefresh();
	assertTrue(awaitContent());
	view.onPause();
    }

    @Test
    public void aTouchFocusesTheAdAndLeavesTheTapToTheWebView() {
	// Robolectric's WebView takes no focus: the request for it is recorded.
	final List<Integer> focusRequests = new ArrayList<Integer>();
	// View.requestFocus() goes through this overload, so counting calls here catches the touch
	// listener's request.
	RenviZoAdView view = new RenviZoAdView(activity, false) {
	    @Override
	    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		focusRequests.add(direction);
		return true;
	    }
	};
	view.configure(SLOT, activity, PAGE);
	view.getNewAd();
	MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
	// Returning false leaves the event unconsumed, so the WebView still handles the tap.
	assertFalse(shadowOf(view).getOnTouchListener().onTouch(view, down));
	assertEquals(1, focusRequests.size());
    }

    @Test
    public void theClientShowsTheAdFollowsLinksAndHidesOnError() {
	RenviZoAdView view = newView(SLOT);
	view.getNewAd();
	WebViewClient client = shadowOf(view).getWebViewClient();
	// The client must be a class nested in the view.
	assertEquals(RenviZoAdView.class, client.getClass().getEnclosingClass());
	client.shouldOverrideUrlLoading(view, "http://127.0.0.1/click");
	assertEquals("http://127.0.0.1/click", shadowOf(view).getLastLoadedUrl());
	listener.events.clear();
	client.onPageFinished(view, PAGE);
	assertEquals(View.VISIBLE, view.getVisibility());
	// Once the page finishes, the view is expected to be visible, to have dropped its client and
	// to report loaded exactly once.
	assertNull(shadowOf(view).getWebViewClient());
	assertEquals(List.of("loaded"), listener.events);

	RenviZoAdView other = newView(SLOT);
	other.getNewAd();
	listener.events.clear();
	// A connection error during the load must hide the view and report the failure.
	shadowOf(other).getWebViewClient().onReceivedError(other, WebViewClient.ERROR_CONNECT, "refused", PAGE);
	assertEquals(View.GONE, other.getVisibility());
	assertEquals(List.of("failed"), listener.events);
    }
}

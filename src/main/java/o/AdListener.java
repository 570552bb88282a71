package o;

/**
 * Ad events of a RenviZoAdView, implemented by the app and handed to
 * setAdListener.
 */
public interface AdListener {

    void onAdLoaded();

    void onAdFailed();

    void onNoAd();

    void onAdContent(String content);

    /**
     * @return the HTML that the view loads in place of the given ad content
     */
    String interceptContent(String content);
}

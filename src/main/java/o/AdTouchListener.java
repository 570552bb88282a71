package o;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the ad view focus when it is touched, and leaves the tap to the
 * WebView so that it follows the tapped link.
 */
public class AdTouchListener implements View.OnTouchListener {

    private final View view;

    public AdTouchListener(View view) {
	this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_UP:
		if (!view.hasFocus()) {
		    view.requestFocus();
		}
		break;
	    default:
		break;
	}
	return false;
    }
}

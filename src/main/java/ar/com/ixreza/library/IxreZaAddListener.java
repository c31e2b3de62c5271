/*
 * Reacts to banner ad events by hiding the given donate view once an ad loads, and hiding the
 * banner itself when an ad opens its screen.
 */
package ar.com.ixreza.library;

import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class IxreZaAddListener implements AdListener {
	private static final String TAG = "IxreZaAddListener";
	private View donateTextView;

	public IxreZaAddListener(View donateTextView) {
		this.donateTextView = donateTextView;
	}
	@Override
	public void onDismissScreen(Ad ad) {}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {}

	@Override
	public void onLeaveApplication(Ad ad) {}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d(TAG, "Add clicked Removing add bar");
		// The cast below requires this listener to be attached to an AdView.
		ad.stopLoading();
		((AdView) ad).setVisibility(View.GONE);
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// Nothing here shows the donate view again.
		donateTextView.setVisibility(View.GONE);
	}

}

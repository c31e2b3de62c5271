/*
 * Stand-in for the ad service's banner view: the service itself can't be had here. It is a plain
 * coloured bar with the word "Ad" that receives a placeholder ad when loadAd is called and opens it
 * when clicked, so that the app's listener runs as it would with the service.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener listener;
    private boolean loaded;

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 213, 79));
        final float density = getResources().getDisplayMetrics().density;
        setHeight(Math.round(size.height * density));
        if (size.width > 0) {
            setWidth(Math.round(size.width * density));
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdView.this.loaded && AdView.this.listener != null) {
                    AdView.this.listener.onPresentScreen(AdView.this);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the view loaded and calls onReceiveAd at once on the calling thread, with no network
     * request; the service loads the ad in the background and reports back later.
     */
    public void loadAd(AdRequest request) {
        this.loaded = true;
        if (this.listener != null) {
            this.listener.onReceiveAd(this);
        }
    }

    @Override
    public void stopLoading() {
        this.loaded = false;
    }
}

/*
 * Stand-in for the ad service's banner sizes, in dp: the service itself can't be had here. A width
 * of -1 fills the screen's width.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize IAB_BANNER = new AdSize(468, 60);
    /**
     * Fixed at 50 dp here; the service picks the smart banner's height from the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

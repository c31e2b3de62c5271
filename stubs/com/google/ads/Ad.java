/*
 * Stand-in for the ad service's Ad type: the service itself can't be had here. Only the members
 * that the app calls.
 */
package com.google.ads;

public interface Ad {
    void stopLoading();
}

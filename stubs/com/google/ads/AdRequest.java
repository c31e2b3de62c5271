/*
 * Stand-in for the ad service's request: the service itself can't be had here. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
    /**
     * No constants here, unlike the service's enum of error codes, so the only error that can be
     * passed here is null.
     */
    public enum ErrorCode {
    }
}

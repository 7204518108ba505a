package com.privolor.keyboard.theme.supercolor.ads;

/** Where a requested rewarded ad stands. */
public enum AdStatus {
    /**
     * A loaded ad waits for showAd.
     */
    READY,
    /**
     * The last load failed.
     */
    ERROR
}

/*
 * Holds fixed request values in constants and hands them out through instance getters.
 */
package com.lanlano.biola.skrin_ad;

/**
 * The values every request to the backend carries: the key that forms a path segment of each
 * URL, the product key and id, and the app version sent as product_ver.
 */
public class Variables {

    /**
     * Compile-time constants, so every instance returns the same values.
     */
    private static final String KEY = "k7f3a9c2";
    private static final String PRODUCT_KEY = "pk-5d81e4b6";
    private static final int PRODUCT_ID = 1;
    private static final String APP_VERSION = "20";

    public String getKey() {
        return KEY;
    }

    public String getProductKey() {
        return PRODUCT_KEY;
    }

    public int getProductID() {
        return PRODUCT_ID;
    }

    public String getAppVersion() {
        return APP_VERSION;
    }
}

/*
 * Compile-time string constants: the marketplace endpoint, this app's package name, and a tag and
 * token for remote logging.
 */
package com.prinetix.touchpomarketplace;

public class MarketConfig {
    public static final String MARKETPLACE_ENDPOINT = "https://marketplace.example";
    public static final String MARKETPLACE_PACKAGE_NAME = "com.prinetix.touchpomarketplace";

    public static final String LOGGLY_TAG = "marketplace-android";
    public static final String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";
}

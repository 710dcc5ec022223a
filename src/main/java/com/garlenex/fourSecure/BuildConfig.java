package com.garlenex.fourSecure;

/**
 * Build constants that the code reads (in place of the one Android's Gradle plugin writes).
 * FLAVOR is the only product flavor register/Dealer.kt knows; buildTimestamp is the version of
 * the translations bundled with this build, compared with the server's translationVersion.
 */
public final class BuildConfig {
    public static final String FLAVOR = "sep";
    public static final String buildTimestamp = "1765843200";

    private BuildConfig() {
    }
}

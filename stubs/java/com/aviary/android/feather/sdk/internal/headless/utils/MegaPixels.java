package com.aviary.android.feather.sdk.internal.headless.utils;

/**
 * Stand-in for the Aviary SDK's output sizes (the one the app names).
 */
public enum MegaPixels {
    Mp5
}

package com.sollavan.android.cobo.common;

public class CoboConstants {

    /**
     * Who may see an item; the server sends the index (0 = everyone).
     */
    public enum PrivacyState {
        PRIVACY_EVERYONE,
        PRIVACY_ONLY_ME
    }
}

package com.lanrodex.sdk;

import android.net.Uri;

/**
 * Percent-encoding of URL components in UTF-8, done by the platform.
 */
final class UrlCodec {

    private static final UrlCodec instance = new UrlCodec();

    public static UrlCodec getInstance() {
        return instance;
    }

    private UrlCodec() {
    }

    /**
     * Letters, digits and _-!.~'()* stay as they are. A space becomes %20, never +, and other
     * characters become %XX escapes of their UTF-8 bytes.
     */
    public String encode(String value) {
        return Uri.encode(value);
    }

    public String decode(String value) {
        return Uri.decode(value);
    }
}

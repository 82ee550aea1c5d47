/*
 * Bridges byte arrays from the IHttpUrl interface to UrlCodec's String methods, decoding the input
 * and encoding the output in the platform default charset.
 */
package com.lanrodex.sdk;

import com.lanrodex.sdk.jni.IHttpUrl;

/**
 * Implementation of {@link IHttpUrl} that delegates URL encoding and decoding to {@link UrlCodec}.
 */
public final class HttpUrlCodec extends IHttpUrl {

    private static final HttpUrlCodec instance = new HttpUrlCodec();

    public static HttpUrlCodec getInstance() {
        return instance;
    }

    private HttpUrlCodec() {
    }

    @Override
    public byte[] urlEncode(byte[] input) {
        // The input must be non-null, since new String(byte[]) dereferences it.
        String result = UrlCodec.getInstance().encode(new String(input));
        return result.getBytes();
    }

    @Override
    public byte[] urlDecode(byte[] input) {
        String result = UrlCodec.getInstance().decode(new String(input));
        return result.getBytes();
    }
}

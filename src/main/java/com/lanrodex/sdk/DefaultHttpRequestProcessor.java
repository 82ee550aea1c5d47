/*
 * Adapts the callback interface of HttpRequestProcessorBase to the shared HttpRequester singleton.
 * process copies its byte-array arguments into an HttpRequest, runs it synchronously and writes
 * the outcome into one-element output arrays. reuse and cancel forward to the requester's per-id
 * cancel flags. The class is itself a singleton, so every caller shares one requester and its
 * per-id state.
 */
package com.lanrodex.sdk;

import com.lanrodex.sdk.HttpRequester.HttpRequest;
import com.lanrodex.sdk.HttpRequester.HttpResponse;
import com.lanrodex.sdk.jni.HttpRequestProcessorBase;

public final class DefaultHttpRequestProcessor extends HttpRequestProcessorBase{

    private static final DefaultHttpRequestProcessor instance = new DefaultHttpRequestProcessor();

    public static DefaultHttpRequestProcessor getInstance() {
        return instance;
    }

    private DefaultHttpRequestProcessor() {}

    @Override
    public boolean process(final int requestId, byte[] url, byte[] formData, int httpRequestType, byte[] prefix,
            byte[] suffix, byte[] filePath, boolean base64, long tag, byte[] xmlRequestBody, byte[] proxyHost,
            int proxyPort, byte[] userAgent, int[] httpResultCode, int[] httpResponseCode, byte[][] outHeaders,
            byte[][] outBody) {
        // Each byte array becomes a String in the platform default charset, so every one must be
        // non-null; the timeouts keep the HttpRequest defaults.
        HttpRequest request = new HttpRequest();
        request.url = new String(url);
        request.formBody = new String(formData);
        request.requestType = httpRequestType;
        request.prefix = new String(prefix);
        request.suffix = new String(suffix);
        request.filePath = new String(filePath);
        request.base64 = base64;
        request.tag = tag;
        request.xmlBody = new String(xmlRequestBody);
        request.proxyHost = new String(proxyHost);
        request.proxyPort = proxyPort;
        request.userAgent = new String(userAgent);
        // Blocks until the request finishes or is cancelled; failures come back in resultCode,
        // which is why the method returns true in every case.
        HttpResponse response = HttpRequester.getInstance().execute(requestId, request);
        httpResultCode[0] = response.resultCode;
        httpResponseCode[0] = response.httpCode;
        // only the content type is passed back as header data
        outHeaders[0] = response.getContentTypeBytes();
        outBody[0] = response.body;
        return true;
    }

    @Override
    public boolean reuse(int requestId) {
        // Clears a cancel flag set earlier for this id, so later process calls with it run again
        // instead of ending at once with 5001.
        HttpRequester.getInstance().resume(requestId);
        return true;
    }

    @Override
    public boolean cancel(int requestId) {
        HttpRequester.getInstance().cancel(requestId);
        return true;
    }

}

package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native Lanrodex C SDK's JNI binding (the SDK is the maker's and can't be had).
 * The native side runs its HTTP requests through this service; results come back in the first
 * element of each out array.
 */
public abstract class HttpRequestProcessorBase extends IJniServices
{
   public abstract boolean process(int requestId, byte[] url, byte[] formData, int httpRequestType, byte[] prefix,
         byte[] suffix, byte[] filePath, boolean base64, long tag, byte[] xmlRequestBody, byte[] proxyHost,
         int proxyPort, byte[] userAgent, int[] httpResultCode, int[] httpResponseCode, byte[][] outHeaders,
         byte[][] outBody);

   public abstract boolean reuse(int requestId);

   public abstract boolean cancel(int requestId);
}

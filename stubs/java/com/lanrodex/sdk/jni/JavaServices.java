package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native Lanrodex C SDK's JNI binding (the SDK is the maker's and can't be had).
 * Initialize keeps the services so that a caller playing the native side can reach them, and
 * reports the native side's memory logging interval, in seconds, from the system property
 * lanrodex.memoryInfoFrequency (0, no logging, when unset).
 */
public final class JavaServices
{
   public static HttpRequestProcessorBase httpRequestProcessor;
   public static IJniServices crypto;
   public static IHttpUrl httpUrl;
   public static INetwork network;
   public static IJniServices cache;

   public static void Initialize(final HttpRequestProcessorBase httpRequestProcessor, final IJniServices crypto,
         final IHttpUrl httpUrl, final INetwork network, final IJniServices cache, final int[] memoryInfoFrequency)
   {
      JavaServices.httpRequestProcessor = httpRequestProcessor;
      JavaServices.crypto = crypto;
      JavaServices.httpUrl = httpUrl;
      JavaServices.network = network;
      JavaServices.cache = cache;

      memoryInfoFrequency[0] = Integer.getInteger("lanrodex.memoryInfoFrequency", 0);
   }
}

package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native Lanrodex C SDK's JNI binding (the SDK is the maker's and can't be had).
 * The native side's URL encoding and decoding service.
 */
public abstract class IHttpUrl extends IJniServices
{
   public abstract byte[] urlEncode(byte[] input);

   public abstract byte[] urlDecode(byte[] input);
}

package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native Lanrodex C SDK's JNI binding (the SDK is the maker's and can't be had).
 * Base of the services that the Java layer hands to the native side.
 */
public abstract class IJniServices
{
}

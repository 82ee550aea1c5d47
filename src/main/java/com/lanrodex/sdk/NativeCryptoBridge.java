package com.lanrodex.sdk;

import com.lanrodex.sdk.jni.IJniServices;

/**
 * Process-wide singleton that initialize hands to the native SDK as its crypto service.
 */
final class NativeCryptoBridge extends IJniServices
{
   public static NativeCryptoBridge getInstance()
   {
      return(InstanceHolder.instance);
   }

   /**
    * The holder is initialized, and the one instance created, on the first getInstance call; class
    * initialization makes this thread-safe.
    */
   private static final class InstanceHolder
   {
      private static NativeCryptoBridge instance = new NativeCryptoBridge();
   }
}

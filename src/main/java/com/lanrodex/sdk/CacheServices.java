/*
 * A process-wide singleton, built lazily by a holder class, that keeps the application's cache
 * directory once attach gets a Context. LanrodexBootstrap hands it to the native layer.
 */
package com.lanrodex.sdk;

import android.content.Context;

import com.lanrodex.sdk.jni.IJniServices;

import java.io.File;

final class CacheServices extends IJniServices
{
   private File cacheDir;

   public static CacheServices getInstance()
   {
      return(InstanceHolder.instance);
   }

   public void attach(final Context context)
   {
      cacheDir = context.getCacheDir();
   }

   /**
    * Class initialization builds the instance on the first getInstance call, once and
    * thread-safely.
    */
   private static final class InstanceHolder
   {
      private static CacheServices instance = new CacheServices();
   }
}

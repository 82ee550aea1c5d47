package com.lanrodex.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.lanrodex.sdk.jni.JavaServices;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The one-stop shop for initializing the Lanrodex C SDK.
 */
public final class LanrodexBootstrap
{
   /**
    * Daemon timer, so the memory logging task does not keep the process alive. Only one task is
    * ever scheduled, because initialize returns early once it has succeeded.
    */
   private static Timer memoryTimer = new Timer(true);
   /**
    * Set only after every step succeeds. A failed call leaves it false, so a later call runs the
    * whole sequence again.
    */
   private static boolean initialized = false;


   /**
    * Initializes the SDK without a CA bundle or additional libraries.
    * @param context The current application's context. This must not be null, and it can be derived
    * from many places; common sources include the current Activity, Service, or Application object.
    * @return true on success, false on failure.
    */
   public static boolean initialize(final Context context)
   {
      // An empty array rather than null, because the library loop below iterates over it.
      return(LanrodexBootstrap.initialize(context, null, new String[]{}));
   }
   /**
    * Extended initialization method that supports specifying an alternate CA bundle.
    * @param context The current application's context. This must not be null, and it can be derived
    * from many places, common sources include the current Activity, Service, or Application object.
    * @param cacerts The pathname (relative to the APK's asset directory) of a file containing
    * CA certificates; it is copied to the cache directory as ca-bundle.crt.
    * @param libraries Names of additional shared libraries to be loaded after the SDK library.
    * @return true on success, false on failure.
    */
   public static boolean initialize(final Context context, final String cacerts, final String[] libraries)
   {
      // Later calls return true without looking at their arguments, so a different CA bundle or
      // library list is ignored.
      if(initialized)
         return(true);

      // Load the SDK library, then any additional libraries.
      try
      {
         System.loadLibrary("lanrodex-sdk");

         // Libraries load in array order, after the SDK library. A null array throws
         // NullPointerException here, and a library that can't be loaded UnsatisfiedLinkError;
         // the catch turns both into false.
         for(final String libName : libraries)
            System.loadLibrary(libName);
      }
      catch(final Exception | UnsatisfiedLinkError initException)
      {
         ErrorLogger.logError(initException);

         return(false);
      }

      // The services are attached before JavaServices.Initialize so their getters return
      // context-based values rather than their "." or empty fallbacks.
      AudioRouteManager.getInstance().init(context);

      NetworkServices.getInstance().attach(context);

      CacheServices.getInstance().attach(context);

      // The environment is set even when cacerts is null.
      HttpEnvironment.setEnvironment(new HttpEnvironment.AssetEnvironmentSource(context, cacerts));

      if(cacerts != null)
      {
         // If a CA bundle is specified, copy it out to the cache dir.
         final String outPathname = context.getCacheDir().getAbsolutePath();
         InputStream in = null;
         OutputStream out = null;

         try
         {
            in = context.getAssets().open(cacerts);
            out = new FileOutputStream(outPathname + "/ca-bundle.crt");
            StreamUtils.copyStream(in, out);
         }
         catch(final IOException ioException)
         {
            ErrorLogger.logError(ioException);

            // The services stay attached but initialized stays false, so a retry attaches them
            // again.
            return(false);
         }
         finally
         {
            StreamUtils.closeAll(out);
            StreamUtils.closeAll(in);
         }
      }

      // The native side reports a memory logging interval in seconds; zero disables it.
      int[] memoryInfoFrequency = {0};
      // memoryInfoFrequency is a one-element out parameter that the call fills in.
      JavaServices.Initialize(DefaultHttpRequestProcessor.getInstance(), NativeCryptoBridge.getInstance(), HttpUrlCodec.getInstance(), NetworkServices.getInstance(), CacheServices.getInstance(), memoryInfoFrequency);

      if(memoryInfoFrequency[0] > 0)
      {
         // The first sample comes after 1 s, then one every N seconds. For example, 5 gives a 5000
         // ms period.
         memoryTimer.scheduleAtFixedRate(new TimerTask()
         {
            @Override
            public void run()
            {
               final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
               final Debug.MemoryInfo[] ourMemory = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

               // Values are in kB, in the order dalvik, native, other, each as private dirty, PSS,
               // shared dirty.
               Log.d("java_memory", String.format("%d/%d/%d/%d/%d/%d/%d/%d/%d", ourMemory[0].dalvikPrivateDirty, ourMemory[0].dalvikPss, ourMemory[0].dalvikSharedDirty, ourMemory[0].nativePrivateDirty, ourMemory[0].nativePss, ourMemory[0].nativeSharedDirty, ourMemory[0].otherPrivateDirty, ourMemory[0].otherPss, ourMemory[0].otherSharedDirty));
            }
         }, 1000, memoryInfoFrequency[0] * 1000);
      }

      initialized = true;

      return(true);
   }
}

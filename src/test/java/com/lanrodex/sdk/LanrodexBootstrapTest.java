/*
 * Checks initialize: bad arguments return false and leave it callable again, and a good call
 * copies the CA asset to the cache folder, hands the five service singletons to JavaServices and
 * is followed by a java_memory log line.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanrodexBootstrapTest.MemoryInfoShadow.class)
public class LanrodexBootstrapTest
{
   /**
    * The test's host: Robolectric's ActivityManager answers getProcessMemoryInfo with null, a
    * device with one Debug.MemoryInfo per pid.
    */
   @Implements(ActivityManager.class)
   public static class MemoryInfoShadow extends ShadowActivityManager
   {
      @Implementation
      protected Debug.MemoryInfo[] getProcessMemoryInfo(final int[] pids)
      {
         // Returns one empty MemoryInfo per requested pid, so callers get an array matching pids
         // instead of null.
         final Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];

         for(int i = 0; i < pids.length; i++)
            infos[i] = new Debug.MemoryInfo();

         return(infos);
      }
   }

   @Test
   public void initializeCopiesTheCaBundleHandsTheServicesOnAndLogsMemory() throws Exception
   {
      final Context context = RuntimeEnvironment.getApplication();

      // Failed calls leave the SDK uninitialized, so the later good call still succeeds.
      assertFalse(LanrodexBootstrap.initialize(context, "missing.crt", new String[]{}));
      // A null library list fails in the same way as a missing CA asset or an unknown library
      // name.
      assertFalse(LanrodexBootstrap.initialize(context, "ca.crt", null));
      assertFalse(LanrodexBootstrap.initialize(context, "ca.crt", new String[]{"no-such-library"}));

      // Set before the successful call so that the memory logging it starts sees the value; the
      // log wait below depends on it.
      System.setProperty("lanrodex.memoryInfoFrequency", "1");
      assertTrue(LanrodexBootstrap.initialize(context, "ca.crt", new String[]{}));

      try(InputStream asset = context.getAssets().open("ca.crt"))
      {
         // The cache copy must match the asset byte for byte, under the name ca-bundle.crt.
         assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(context.getCacheDir(), "ca-bundle.crt").toPath()));
      }
      assertSame(DefaultHttpRequestProcessor.getInstance(), JavaServices.httpRequestProcessor);
      assertSame(NativeCryptoBridge.getInstance(), JavaServices.crypto);
      assertSame(HttpUrlCodec.getInstance(), JavaServices.httpUrl);
      assertSame(NetworkServices.getInstance(), JavaServices.network);
      assertSame(CacheServices.getInstance(), JavaServices.cache);

      // Once initialized, a call returns true without looking at its arguments.
      assertTrue(LanrodexBootstrap.initialize(context, "missing.crt", new String[]{}));

      // The memory line may be logged after initialize returns, so the test polls for up to 5
      // seconds in 100 ms steps.
      for(int waited = 0; ShadowLog.getLogsForTag("java_memory").isEmpty() && (waited < 5000); waited += 100)
         Thread.sleep(100);
      // The message must be nine integers separated by slashes.
      assertTrue(ShadowLog.getLogsForTag("java_memory").get(0).msg.matches("\\d+(/\\d+){8}"));
   }
}

package com.lanrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrodex.sdk.LanrodexBootstrap;
import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the SDK as an app does, then calls its services as the native SDK does: one GET of
 * -Dexample.url, urlEncode of -Dexample.text, and the device info.
 * Run: mvn -B test -Dtest=Example -Dexample.url=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
   @Test
   public void run()
   {
      final Context context = RuntimeEnvironment.getApplication();
      final String url = System.getProperty("example.url", "http://127.0.0.1:8000/");
      final String text = System.getProperty("example.text", "a b&c=d");
      // Empty byte arrays fill every argument this GET leaves unused.
      final byte[] none = new byte[0];

      // Robolectric's default network has no type name; give it a connected Wi-Fi, as a device has.
      final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
      ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
      shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

      System.out.println("initialize: " + LanrodexBootstrap.initialize(context));

      // These one-element arrays are the out-parameters that process writes into, in the shape the
      // native caller passes them. A result of 0 means the request completed.
      final int[] result = {0}, status = {0};
      final byte[][] contentType = {null}, body = {null};
      // Type 0 with no file path sends a GET. An empty proxy host with port 0 goes direct.
      JavaServices.httpRequestProcessor.process(1, url.getBytes(), none, 0, none, none, none, false, 0, none, none, 0,
            "Example".getBytes(), result, status, contentType, body);
      System.out.println("GET " + url + ": result " + result[0] + ", HTTP " + status[0] + ", content type "
            + ((contentType[0] == null) ? "" : new String(contentType[0])));
      System.out.println((body[0] == null) ? "(no body)" : new String(body[0]));

      // getBytes and new String both use the platform default charset.
      System.out.println("urlEncode(" + text + "): " + new String(JavaServices.httpUrl.urlEncode(text.getBytes())));
      System.out.println("cache folder: " + new String(JavaServices.network.getCacheFolder()));
      System.out.println("network type: " + new String(JavaServices.network.getNetworkType()));
      System.out.println("application UUID: " + new String(JavaServices.network.getApplicationUUID()));
   }
}

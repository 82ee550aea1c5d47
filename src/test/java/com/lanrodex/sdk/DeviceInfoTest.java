/*
 * Sets carrier, country and an active Wi-Fi network on Robolectric's shadows, then checks that the
 * INetwork handed over by initialize reports them, along with a stable application UUID and the
 * context's cache folder.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanrodex.sdk.jni.INetwork;
import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
   @Test
   public void deviceAndAppInfoComeFromTheContext()
   {
      final Context context = RuntimeEnvironment.getApplication();
      shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Lanrodex Mobile");
      shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
      final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
      final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
      // The network type is reported from this type name in lower case, so the assertion below
      // expects the lower-case form.
      ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
      connectivity.setActiveNetworkInfo(wifi);

      // Before attach, the fallback.
      assertEquals(".", new String(NetworkServices.getInstance().getCacheFolder()));

      LanrodexBootstrap.initialize(context);
      final INetwork network = JavaServices.network;

      final String uuid = new String(network.getApplicationUUID());
      // The UUID must be 32 lower-case hex digits and must be the same on the second call.
      assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
      assertEquals(uuid, new String(network.getApplicationUUID()));
      // After initialize, the cache folder is the context's cache directory instead of the
      // fallback.
      assertEquals(context.getCacheDir().getAbsolutePath(), new String(network.getCacheFolder()));
      assertEquals("Lanrodex Mobile", new String(network.getCarrier()));
      assertEquals("fr", new String(network.getCountry()));
      assertEquals("wifi", new String(network.getNetworkType()));

      // With no active network the type comes back as an empty array, not null, since new String
      // would throw on null.
      connectivity.setActiveNetworkInfo(null);
      assertEquals("", new String(network.getNetworkType()));
   }
}

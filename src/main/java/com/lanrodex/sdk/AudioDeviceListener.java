/*
 * Passes audio device hot-plug callbacks, available from API 23, to the AudioRouteManager given at
 * construction, as intents whose action tells added from removed. The device arrays go unused, so
 * updateRoute gets the same call path that HeadsetPlugReceiver uses.
 */
package com.lanrodex.sdk;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class AudioDeviceListener extends AudioDeviceCallback
{
   private AudioRouteManager callback;

   AudioDeviceListener(final AudioRouteManager callback)
   {
      this.callback = callback;
   }

   @Override
   public void onAudioDevicesAdded(final AudioDeviceInfo[] addedDevices)
   {
      callback.updateRoute(new Intent("VxaDevicesAdded"));
   }

   @Override
   public void onAudioDevicesRemoved(final AudioDeviceInfo[] removedDevices)
   {
      callback.updateRoute(new Intent("VxaDevicesRemoved"));
   }
}

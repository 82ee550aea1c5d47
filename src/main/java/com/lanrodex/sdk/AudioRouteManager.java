package com.lanrodex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Process-wide singleton that turns the speakerphone off while a headset is connected and on
 * while none is.
 */
final class AudioRouteManager
{
   private AudioManager audioManager;

   public static AudioRouteManager getInstance()
   {
      return(InstanceHolder.instance);
   }

   void init(final Context context)
   {
      audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

      context.registerReceiver(new HeadsetPlugReceiver(this), new IntentFilter(Intent.ACTION_HEADSET_PLUG));

      // The device callback exists only from API 23; older devices follow the plug broadcast
      // alone. A null handler delivers the callbacks on the main looper.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         audioManager.registerAudioDeviceCallback(new AudioDeviceListener(this), null);
   }

   /**
    * A plug broadcast tells by its state extra; the added and removed intents of
    * AudioDeviceListener by the output devices listed now.
    */
   void updateRoute(final Intent intent)
   {
      final boolean headset;

      // The plug broadcast's state is 1 when plugged and 0 when unplugged. A missing extra reads
      // as 0, so it turns the speakerphone on.
      if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
         headset = (intent.getIntExtra("state", 0) == 1);
      else
         headset = hasHeadsetOutput();

      audioManager.setSpeakerphoneOn(!headset);
   }

   /**
    * getDevices exists only from API 23. This is reached only for intents other than the plug
    * broadcast, which come from the listener that init registers only on API 23 and later.
    */
   @TargetApi(Build.VERSION_CODES.M)
   private boolean hasHeadsetOutput()
   {
      for(final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
      {
         switch(device.getType())
         {
            // Bluetooth counts only as an SCO output. Every other type, the built-in speaker
            // included, leaves the speakerphone on.
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
               return(true);
         }
      }

      return(false);
   }

   /**
    * The instance is created on the first getInstance call, and class initialization makes that
    * creation thread-safe.
    */
   private static final class InstanceHolder
   {
      private static AudioRouteManager instance = new AudioRouteManager();
   }
}

/*
 * Drives the route manager through initialize and checks the speakerphone after each headset
 * event, first through plug broadcasts, then through output devices added to and removed from the
 * shadow audio manager. Each event is followed by idling the main looper, which runs the receiver
 * or device callback before the assertion.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteManagerTest
{
   @Test
   public void headsetPlugAndOutputDevicesSetTheSpeakerphone()
   {
      final Context context = RuntimeEnvironment.getApplication();
      final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      final ShadowAudioManager shadowAudio = shadowOf(audioManager);
      LanrodexBootstrap.initialize(context);

      // State 1 makes updateRoute read a headset from the extra, so the speakerphone must turn
      // off; state 0 turns it back on.
      context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
      shadowOf(context.getMainLooper()).idle();
      assertFalse(audioManager.isSpeakerphoneOn());

      context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
      shadowOf(context.getMainLooper()).idle();
      assertTrue(audioManager.isSpeakerphoneOn());

      // This path ignores extras: hasHeadsetOutput lists the outputs, a wired headset type turns
      // the speakerphone off, and removing it leaves no headset type.
      final AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
      shadowAudio.addOutputDevice(headset, true);
      shadowOf(context.getMainLooper()).idle();
      assertFalse(audioManager.isSpeakerphoneOn());

      shadowAudio.removeOutputDevice(headset, true);
      shadowOf(context.getMainLooper()).idle();
      assertTrue(audioManager.isSpeakerphoneOn());
   }
}

/*
 * A broadcast receiver that passes every intent it receives, unchanged, to the AudioRouteManager
 * given at construction. The manager's updateRoute picks the audio route.
 */
package com.lanrodex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetPlugReceiver extends BroadcastReceiver
{
   private AudioRouteManager callback;
   
   public HeadsetPlugReceiver(final AudioRouteManager callback)
   {
      this.callback = callback;
   }

   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      callback.updateRoute(intent);
   }
}

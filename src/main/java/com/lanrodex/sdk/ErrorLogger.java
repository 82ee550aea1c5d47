package com.lanrodex.sdk;

import android.util.Log;

class ErrorLogger
{
   /**
    * Nothing in this class sets it to true, so every message is logged.
    */
   private static boolean silent = false;

   private ErrorLogger()
   {
      // Prevent instantiation.
   }
   
   private static String callerClassName()
   {
      // Skip until we reach this class, then until we leave it.
      boolean inLogger = false;

      for(final StackTraceElement element : Thread.currentThread().getStackTrace())
         if(element.getClassName().equals(ErrorLogger.class.getName()))
            inLogger = true;
         else if(inLogger)
            return(element.getClassName());

      // Fallback tag used when no frame follows ErrorLogger's own.
      return("Lanrodex");
   }

   public static void logMessage(final String message)
   {
      if(!silent)
      {
         System.err.println(message);

         // Each message goes to both stderr and logcat at error level.
         Log.e(callerClassName(), message);
      }
   }

   public static void logError(final Throwable t)
   {
      if(!silent)
      {
         t.printStackTrace();

         Log.e(callerClassName(), Log.getStackTraceString(t));
      }
   }
}

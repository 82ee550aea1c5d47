package com.lanrodex.sdk.jni;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native Lanrodex C SDK's JNI binding (the SDK is the maker's and can't be had).
 * The native side's socket and device services. onPacketReceived is the native side's sink: here
 * it keeps, per connection id, the bytes that arrive, for a caller that plays the native side.
 */
public abstract class INetwork extends IJniServices
{
   private final Map<Integer, ByteArrayOutputStream> received = new HashMap<Integer, ByteArrayOutputStream>();

   public abstract int createTlsSocket(int requester, String hostName, long port, boolean keepAlive);

   public abstract void destroyTlsSocket(int requester);

   public abstract void flush(int requester);

   public abstract byte[] getApplicationUUID();

   public abstract byte[] getCacheFolder();

   public abstract byte[] getCarrier();

   public abstract byte[] getCountry();

   public abstract byte[] getNetworkType();

   public abstract int upgradeToSsl(int requester, String domainName);

   public abstract int writeData(int requester, byte[] buffer);

   public void onPacketReceived(final int connectionId, final byte[] buffer, final int length)
   {
      // Locks the map, not this object: the socket service holds its own lock while it waits for
      // the reader thread that calls here.
      synchronized(received)
      {
         if(!received.containsKey(connectionId))
            received.put(connectionId, new ByteArrayOutputStream());

         received.get(connectionId).write(buffer, 0, length);
      }
   }

   /**
    * The bytes received so far on a connection, as the native side would have them.
    */
   public byte[] getReceived(final int connectionId)
   {
      synchronized(received)
      {
         final ByteArrayOutputStream bytes = received.get(connectionId);

         return((bytes == null) ? new byte[0] : bytes.toByteArray());
      }
   }
}

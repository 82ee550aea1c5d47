/*
 * Answers the native layer's network and device queries and runs its TLS connections, all through
 * one lazily created singleton. attach must be called with a Context first. Until then the device
 * queries return empty byte arrays, the cache folder is "." and the UUID file path is relative.
 * Each connection is a TlsSocket keyed by the native requester id in a shared SparseArray, and
 * every access after construction happens under the singleton's lock. A TlsSocket starts a reader
 * and a writer thread on its first send. The reader passes incoming bytes to onPacketReceived, and
 * upgradeToSsl stops both threads and restarts them over an SSL layer on the same TCP socket.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.lanrodex.sdk.jni.INetwork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NetworkServices extends INetwork
{
   /**
    * Keyed by requester id and guarded by the singleton's monitor in every method that touches it.
    */
   private static SparseArray<TlsSocket> tlsSockets = new SparseArray<TlsSocket>();
   /**
    * Null until attach. Every method that reads it checks for null and falls back.
    */
   private Context context;

   public static NetworkServices getInstance()
   {
      return(InstanceHolder.instance);
   }

   /**
    * Must run before the queries below return device data. LanrodexBootstrap calls it during
    * initialize.
    */
   void attach(final Context context)
   {
      this.context = context;
   }

   /**
    * Connects before taking the lock, so a slow connect blocks only this caller. Returns 0 once
    * the socket is registered under requester, or -1 if the connect throws (unknown host,
    * refused). The cast narrows port from long to int.
    */
   @Override
   public int createTlsSocket(final int requester, final String hostName, final long port, final boolean keepAlive)
   {
      final TlsSocket newTlsSocket;

      try
      {
         newTlsSocket = new TlsSocket(requester, hostName, (int)port, keepAlive);
      }
      catch(final IOException ioException)
      {
         ErrorLogger.logError(ioException);

         return(-1);
      }

      synchronized(this)
      {
         tlsSockets.put(requester, newTlsSocket);

         return(0);
      }
   }

   /**
    * close joins both threads, so this can wait up to the 2000 ms read timeout for the reader
    * while holding the lock. An unknown requester does nothing.
    */
   @Override
   public synchronized void destroyTlsSocket(final int requester)
   {
      final TlsSocket socket = tlsSockets.get(requester);

      if(socket != null)
      {
         socket.close();

         tlsSockets.remove(requester);
      }
   }

   /**
    * Flushes the active stream directly. Buffers still waiting in the writer's queue are not
    * touched.
    */
   @Override
   public synchronized void flush(final int requester)
   {
      final TlsSocket socket = tlsSockets.get(requester);

      if(socket != null)
         socket.flush();
   }

   @Override
   public byte[] getApplicationUUID()
   {
      // Check for existing UUID file.
      if(context != null)
      {
         BufferedInputStream in = null;
         FileInputStream fileIn = null;

         try
         {
            // Reads from the app's private files directory. A missing file raises
            // FileNotFoundException, which the handler below answers by writing a fresh UUID.
            fileIn = context.openFileInput("lanrodex_uuid.txt");
            in = new BufferedInputStream(fileIn);

            // A valid file holds 32 hex characters. A short read or any non-hex byte falls through
            // to the delete below, so the next call writes a new UUID.
            final byte[] candidate = new byte[32];

            if((in.read(candidate) == candidate.length) && StreamUtils.isHex(candidate))
               return(candidate);
         }
         catch(final FileNotFoundException ok)
         {
            // The file is missing, so write a new, random UUID.
            FileOutputStream out = null;

            try
            {
               // The randomUUID string is 36 characters including 4 hyphens, so stripping them
               // leaves the 32 hex characters the check above expects.
               final byte[] uuid = UUID.randomUUID().toString().replaceAll("-", "").getBytes();

               out = context.openFileOutput("lanrodex_uuid.txt", Context.MODE_PRIVATE);
               out.write(uuid);

               return(uuid);
            }
            catch(final Exception unexpectedException)
            {
               // A failed write falls through to deleting the partial file and returning an empty
               // array.
               ErrorLogger.logError(unexpectedException);
            }
            finally
            {
               StreamUtils.closeAll(out);
            }
         }
         catch(final Exception unexpectedException)
         {
            ErrorLogger.logError(unexpectedException);
         }
         finally
         {
            // closeAll closes only its first non-null argument: in, which wraps fileIn, or fileIn
            // alone if the wrapping never happened.
            StreamUtils.closeAll(in, fileIn);
         }
      }

      // No usable UUID: remove the UUID file so the next call writes a new one.
      final File file = (context != null) ? context.getFileStreamPath("lanrodex_uuid.txt") : new File("lanrodex_uuid.txt");

      // A failed delete is only logged, and the empty array is still returned.
      if(file.exists() && !file.delete())
         ErrorLogger.logMessage("failed to delete UUID file");

      // We have no UUID to return then.
      return(new byte[0]);
   }

   @Override
   public byte[] getCacheFolder()
   {
      // Returned as bytes in the platform default charset, like the other string queries here.
      final String pathname;

      if(context != null)
         pathname = context.getCacheDir().getAbsolutePath();
      else
         pathname = ".";

      return(pathname.getBytes());
   }

   @Override
   public byte[] getCarrier()
   {
      final String carrier;

      if(context != null)
      {
         // A missing telephony service yields an empty name rather than an error.
         final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
   
         if(tm != null)
            carrier = tm.getNetworkOperatorName();
         else
            carrier = "";
      }
      else
         carrier = "";
   
      return(carrier.getBytes());
   }

   @Override
   public byte[] getCountry()
   {
      final String country;

      if(context != null)
      {
         // The ISO country code of the registered network, such as "us". It is empty when there is
         // no telephony service or no context.
         final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
   
         if(tm != null)
            country = tm.getNetworkCountryIso();
         else
            country = "";
      }
      else
         country = "";

      return(country.getBytes());
   }

   @Override
   public byte[] getNetworkType()
   {
      final String type;

      if(context != null)
      {
         final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         // A missing connectivity service and no active network both give an empty type. Otherwise
         // the type name is lowercased, so "WIFI" becomes "wifi".
         final NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;

         if(info != null)
            type = info.getTypeName().toLowerCase();
         else
            type = "";
      }
      else
         type = "";

      return(type.getBytes());
   }

   /**
    * Upgrade an existing TLS socket to SSL.
    *
    * @param requester  the identifier for the socket.
    * @param domainName the domain name of the peer.
    * @return 1 if the upgrade was successful or 0 if not.
    */
   @Override
   public synchronized int upgradeToSsl(final int requester, final String domainName )
   {
      // Holds the singleton lock for the whole join and handshake, so calls on every other
      // connection wait until it finishes.
      final TlsSocket tlsSocket = tlsSockets.get(requester);

      if(tlsSocket == null)
         return(0);
      else
         return(tlsSocket.startSsl(domainName) ? 1 : 0);
   }

   /**
    * Write data to a TLS socket.
    *
    * @param requester the identifier for the socket.
    * @param buffer    the data to queue for sending.
    * @return the number of bytes queued, or -1 on failure.
    */
   @Override
   public synchronized int writeData(final int requester, final byte[] buffer)
   {
      // Returns buffer.length once the bytes are queued, not once they are written. A later write
      // failure shows only as -1 from a following call, after the writer has set closed.
      final TlsSocket tlsSocket = tlsSockets.get(requester);

      if(tlsSocket == null)
         return(-1);
      else if(!tlsSocket.send(buffer))
         return(-1);
      else
         return(buffer.length);
   }

   /**
    * Class initialization builds the instance on the first getInstance call, once and
    * thread-safely.
    */
   private static final class InstanceHolder
   {
      private static NetworkServices instance = new NetworkServices();
   }

   /**
    * One TCP connection with its reader and writer threads. The closed flag is the one stop signal
    * both threads poll, and writeQueue's monitor hands buffers from send to the writer.
    */
   private static final class TlsSocket
   {
      /**
       * Guarded by its own monitor. send adds and notifies, and the writer waits and removes.
       */
      private final Queue<byte[]> writeQueue = new ArrayDeque<byte[]>();
      /**
       * The requester id, passed back with every received packet.
       */
      private final int connectionId;
      /**
       * Volatile because the caller's thread, or the writer when a write fails, sets it while the
       * reader and writer threads poll it.
       */
      private volatile boolean closed;
      /**
       * Null until the first send starts them. A successful startSsl replaces them with threads
       * over the SSL streams.
       */
      private Thread readThread, writeThread;
      private Socket socket;
      /**
       * Set by startSsl. close() closes it before the plain socket.
       */
      private SSLSocket sslSocket;
      /**
       * Set when threads start over the plain socket or the SSL layer. flush prefers the SSL one.
       */
      private OutputStream socketOutput, sslOutput;
      private InputStream socketInput, sslInput;

      TlsSocket(final int connectionId, final String host, final int port, final boolean keepAlive) throws IOException
      {
         this.connectionId = connectionId;

         socket = new Socket(host, port);
         socket.setKeepAlive(keepAlive);
         // The 2000 ms read timeout lets the reader wake and see closed, which bounds how long
         // startSsl and close wait in join.
         socket.setSoTimeout(2000);
         closed = false;
      }

      private Thread createReader(final InputStream input)
      {
         return(new Thread(new Runnable()
         {
            public void run()
            {
               try
               {
                  // Reused for every read, so only the first bytesRead bytes of each delivery are
                  // new.
                  final byte[] buffer = new byte[4096];

                  for(int bytesRead = 0; !closed; )
                  {
                     try
                     {
                        bytesRead = input.read(buffer);
                     }
                     catch(final SocketTimeoutException ok)
                     {
                        // Retry the read unless the socket has been closed.
                        if(!closed)
                           continue;
                     }

                     // Checked after every read so nothing read during shutdown or an upgrade is
                     // delivered, and the reader ends when the peer closes (-1).
                     if(closed || (bytesRead < 0))
                        return;

                     NetworkServices.getInstance().onPacketReceived(connectionId, buffer, bytesRead);
                  }
               }
               catch(final IOException ioException)
               {
                  // Any other read error ends the reader after logging. closed is not set here, so
                  // the writer keeps running.
                  ErrorLogger.logError(ioException);
               }
            }
         }));
      }

      private Thread createWriter(final OutputStream output)
      {
         return(new Thread(new Runnable()
         {
            public void run()
            {
               try
               {
                  while(!closed)
                  {
                     byte[] data;

                     // Check for outgoing data and wait for it to be queued if we need to.
                     synchronized(writeQueue)
                     {
                        // Loops so that a spurious wakeup or an interrupt re-checks both
                        // conditions before waiting again.
                        while(!closed && writeQueue.isEmpty())
                        {
                           try
                           {
                              writeQueue.wait();
                           }
                           catch(final InterruptedException e)
                           {
                              // Ignored; the loop re-checks the state.
                           }
                        }

                        if(closed)
                           return; // exit quietly

                        data = writeQueue.remove();
                     }

                     // An empty buffer acts as an end marker: output is flushed and the writer
                     // thread ends.
                     if((data == null) || (data.length == 0))
                     {
                        // Make sure data is flushed.
                        output.flush();

                        return;
                     }
                     else
                     {
                        while(true) // continue writing until close() is called or our write succeeds.
                        {
                           try
                           {
                              output.write(data, 0, data.length);
                              output.flush();

                              break; // Write worked break loop.
                           }
                           catch(final SocketTimeoutException e)
                           {
                              // A timeout retries the same buffer unless the socket has been
                              // closed meanwhile.
                              if(closed)
                                 break;
                           }
                        }
                     }
                  }
               }
               catch(final IOException ioException)
               {
                  // The connection is broken, so later sends fail instead of queueing unsent data.
                  closed = true;

                  ErrorLogger.logError(ioException);
               }
            }
         }));
      }

      void flush()
      {
         try
         {
            final OutputStream activeOutput;

            // Flushes the SSL stream once an upgrade has set it, otherwise the plain one. Before
            // the first send neither exists and this does nothing.
            if(sslOutput != null)
               activeOutput = sslOutput;
            else if(socketOutput != null)
               activeOutput = socketOutput;
            else
               return;

            activeOutput.flush();
         }
         catch(final IOException ioException)
         {
            ErrorLogger.logError(ioException);
         }
      }

      boolean startSsl(final String peerName)
      {
         // Stop the reader and writer threads of the plaintext socket.
         closed = true;

         // Wakes the writer if it is waiting on an empty queue, so it sees closed and exits.
         synchronized(writeQueue)
         {
            writeQueue.notify();
         }

         try
         {
            // The join can wait for the reader's pending read to time out, up to 2000 ms. If no
            // send happened yet, both threads are null and the joins are skipped.
            if(readThread != null)
            {
               readThread.join();
               readThread = null;
            }

            if(writeThread != null)
            {
               writeThread.join();
               writeThread = null;
            }
         }
         catch(final InterruptedException e)
         {
            // An interrupted join returns false with closed still true, so later sends on this
            // socket fail.
            ErrorLogger.logError(e);

            return(false);
         }
         // Reset before the new threads start, since they exit as soon as they see closed.
         closed = false;

         try
         {
            // The default SSLContext checks the peer's chain against the platform trust store.
            final SSLSocketFactory sslSocketFactory = SSLContext.getDefault().getSocketFactory();
            // Wraps the already connected socket instead of opening a new one. The false autoClose
            // keeps socket open when sslSocket is closed.
            sslSocket = (SSLSocket)sslSocketFactory.createSocket(socket, peerName, socket.getPort(), false);

            sslSocket.startHandshake();

            // The SSL socket checks the certificate chain but not that it names peerName.
            if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(peerName, sslSocket.getSession()))
               throw new SSLPeerUnverifiedException("Hostname '" + peerName + "' was not verified");

            sslOutput = sslSocket.getOutputStream();
            sslInput = sslSocket.getInputStream();

            readThread = createReader(sslInput);
            writeThread = createWriter(sslOutput);

            // starts reader and writer threads.
            readThread.start();
            writeThread.start();
         }
         catch(final IOException ioException)
         {
            ErrorLogger.logError(ioException);

            // On a handshake or verification failure no new threads are running, so upgradeToSsl
            // returns 0.
            return(false);
         }
         catch(final NoSuchAlgorithmException noSuchAlgorithm)
         {
            ErrorLogger.logError(noSuchAlgorithm);

            return(false);
         }

         return(true);
      }

      boolean send(final byte[] buffer)
      {
         try
         {
            // The first send starts the plain-socket threads. After a successful startSsl,
            // writeThread is the SSL writer, so this branch does not run again.
            if(writeThread == null)
            {
               socketOutput = socket.getOutputStream();
               socketInput = socket.getInputStream();

               readThread = createReader(socketInput);
               writeThread = createWriter(socketOutput);

               // starts reader and writer threads.
               readThread.start();
               writeThread.start();
            }

            // Set when a write failed, so the connection is broken.
            if(closed)
               return(false);

            synchronized(writeQueue)
            {
               // notify wakes the writer thread, the only thread that waits on this monitor.
               writeQueue.add(buffer);
               writeQueue.notify();

               return(true);
            }
         }
         catch(final IOException ioException)
         {
            ErrorLogger.logError(ioException);

            return(false);
         }
      }

      /**
       * Stops both threads before closing any stream, so neither is mid-read or mid-write on a
       * closed stream. Each field is nulled after closing, so a second close skips it.
       */
      void close()
      {
         try
         {
            // Notify any threads to close.
            closed = true;

            synchronized(writeQueue)
            {
               writeQueue.notify();
            }

            if(readThread != null)
            {
               readThread.join();
               readThread = null;
            }

            if(writeThread != null)
            {
               writeThread.join();
               writeThread = null;
            }

            if(sslOutput != null)
            {
               sslOutput.close();
               sslOutput = null;
            }

            if(sslInput != null)
            {
               sslInput.close();
               sslInput = null;
            }

            if(sslSocket != null)
            {
               sslSocket.close();
               sslSocket = null;
            }

            if(socketOutput != null)
            {
               socketOutput.close();
               socketOutput = null;
            }

            if(socketInput != null)
            {
               socketInput.close();
               socketInput = null;
            }

            // Closed separately and last, because the SSL layer was created without autoClose.
            if(socket != null)
            {
               socket.close();
               socket = null;
            }
         }
         catch(final IOException | InterruptedException exception)
         {
            ErrorLogger.logError(exception);
         }
      }
   }
}

/*
 * Connects the INetwork from initialize to loopback listeners and checks plain writes and reads,
 * an in-place TLS upgrade, rejection of a certificate for another host, the reader's end when the
 * peer closes, and failures for refused ports and unknown ids. Received data is read back by
 * polling getReceived, and TLS peers run their handshakes on their own threads because the server
 * and client sides block on each other.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrodex.sdk.jni.INetwork;
import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Plays the native side: sockets go through the INetwork that initialize handed to JavaServices,
 * and what arrives is read back from its onPacketReceived.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServicesTest
{
   private INetwork network;

   @Before
   public void setUp()
   {
      LanrodexBootstrap.initialize(RuntimeEnvironment.getApplication());
      network = JavaServices.network;
   }

   @Test
   public void tlsSocketCarriesDataBothWaysBeforeAndAfterTheUpgrade() throws Exception
   {
      final SSLContext tls = testTlsContext();
      // The default context is JVM-wide; installing the test context lets a client that uses the
      // default trust the test certificate.
      SSLContext.setDefault(tls);

      try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         final Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(listener::accept);
         // Connection id 3 opens as plain TCP; 0 means success.
         assertEquals(0, network.createTlsSocket(3, "127.0.0.1", listener.getLocalPort(), true));
         final Socket peer = accepted.get(10, TimeUnit.SECONDS);

         // writeData returns the count of bytes accepted, here 4.
         assertEquals(4, network.writeData(3, "ping".getBytes()));
         network.flush(3);
         assertArrayEquals("ping".getBytes(), readFully(peer.getInputStream(), 4));
         peer.getOutputStream().write("pong".getBytes());
         awaitReceived(3, "pong");

         // The server side switches the same connection to TLS while the client upgrades.
         final Future<SSLSocket> secured = serveTls(tls, peer);
         // 1 reports a completed handshake, with localhost as the name checked against the
         // server's certificate.
         assertEquals(1, network.upgradeToSsl(3, "localhost"));
         final SSLSocket sslPeer = secured.get(10, TimeUnit.SECONDS);

         assertEquals(6, network.writeData(3, "secret".getBytes()));
         assertArrayEquals("secret".getBytes(), readFully(sslPeer.getInputStream(), 6));
         sslPeer.getOutputStream().write("reply".getBytes());
         // getReceived returns everything received on the id so far, so after the upgrade the
         // expected text is pongreply, not just reply.
         awaitReceived(3, "pongreply");

         // Destroying the socket closes the TLS connection, so the peer reads end of stream.
         network.destroyTlsSocket(3);
         assertEquals(-1, sslPeer.getInputStream().read());
      }
   }

   @Test
   public void upgradeRejectsACertificateForAnotherHost() throws Exception
   {
      final SSLContext tls = testTlsContext();
      SSLContext.setDefault(tls);

      try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         final Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(listener::accept);
         assertEquals(0, network.createTlsSocket(6, "127.0.0.1", listener.getLocalPort(), false));
         serveTls(tls, accepted.get(10, TimeUnit.SECONDS));
         // The certificate does not match this host name, so the upgrade returns 0; the socket is
         // still destroyed in finally.
         assertEquals(0, network.upgradeToSsl(6, "example.com"));
      }
      finally
      {
         network.destroyTlsSocket(6);
      }
   }

   @Test
   public void readerEndsAndWritesFailWhenThePeerCloses() throws Exception
   {
      final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
      final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      // Exceptions escaping the reader thread land in this list instead of on the console.
      Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> uncaught.add(throwable));

      try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         final Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(listener::accept);
         assertEquals(0, network.createTlsSocket(4, "127.0.0.1", listener.getLocalPort(), false));
         // The first write starts the reader.
         network.writeData(4, "x".getBytes());
         // Closing the accepted socket gives the reader end of stream.
         accepted.get(10, TimeUnit.SECONDS).close();

         // Waits up to 5 seconds for the reader thread to leave its loop.
         for(int waited = 0; readerRunning() && (waited < 5000); waited += 100)
            Thread.sleep(100);
         assertFalse(readerRunning());
         // The reader must end without an exception escaping its thread.
         assertTrue(uncaught.toString(), uncaught.isEmpty());

         // A write to the closed peer fails, and later writes report it.
         for(int waited = 0; (network.writeData(4, "x".getBytes()) != -1) && (waited < 5000); waited += 100)
            Thread.sleep(100);
         assertEquals(-1, network.writeData(4, "x".getBytes()));
      }
      finally
      {
         // Restored in finally, since the handler is shared by every thread of the JVM.
         Thread.setDefaultUncaughtExceptionHandler(previous);
         network.destroyTlsSocket(4);
      }
   }

   @Test
   public void refusedConnectionsAndUnknownIdsFailAndLogUnderTheirClass() throws Exception
   {
      // Binding and then closing a listener gives a port where nothing listens, so the connect is
      // refused.
      final int closedPort;
      try(ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         closedPort = listener.getLocalPort();
      }
      assertEquals(-1, network.createTlsSocket(5, "127.0.0.1", closedPort, false));
      // The failure is logged with the class name as its tag.
      assertFalse(ShadowLog.getLogsForTag(NetworkServices.class.getName()).isEmpty());

      // An unknown id fails each call in its own way: -1 for a write and 0 for an upgrade, while
      // flush and destroy return without throwing.
      assertEquals(-1, network.writeData(99, "x".getBytes()));
      assertEquals(0, network.upgradeToSsl(99, "localhost"));
      network.flush(99);
      network.destroyTlsSocket(99);
   }

   /**
    * Polls every 50 ms for up to 5 seconds until the received bytes equal expected, then asserts,
    * so a timeout fails with both values shown.
    */
   private void awaitReceived(final int connectionId, final String expected) throws InterruptedException
   {
      for(int waited = 0; !expected.equals(new String(network.getReceived(connectionId))) && (waited < 5000); waited += 50)
         Thread.sleep(50);
      assertEquals(expected, new String(network.getReceived(connectionId)));
   }

   /**
    * Blocks until exactly length bytes arrive; DataInputStream.readFully throws EOFException if
    * the stream ends first.
    */
   private static byte[] readFully(final InputStream input, final int length) throws Exception
   {
      final byte[] bytes = new byte[length];
      new DataInputStream(input).readFully(bytes);
      return(bytes);
   }

   /**
    * Wraps the accepted socket in a server-mode SSLSocket and runs the handshake on a new thread,
    * since it completes only when the client's upgrade runs; autoClose true makes closing the SSL
    * socket close the plain one.
    */
   private static Future<SSLSocket> serveTls(final SSLContext tls, final Socket peer)
   {
      return(Executors.newSingleThreadExecutor().submit(() ->
      {
         final SSLSocket ssl = (SSLSocket)tls.getSocketFactory().createSocket(peer, null, peer.getPort(), true);
         ssl.setUseClientMode(false);
         ssl.startHandshake();
         return(ssl);
      }));
   }

   /**
    * Scans the stacks of all live threads, so a reader on any thread counts.
    */
   private static boolean readerRunning()
   {
      // The reader is the first anonymous class in NetworkServices.TlsSocket.
      for(final StackTraceElement[] stack : Thread.getAllStackTraces().values())
         for(final StackTraceElement frame : stack)
            if(frame.getClassName().equals(NetworkServices.class.getName() + "$TlsSocket$1"))
               return(true);
      return(false);
   }

   /**
    * The server's key and, for the client, trust in its certificate.
    */
   private static SSLContext testTlsContext() throws Exception
   {
      // The same key store gives the server its key and the client its trust, so the client trusts
      // the certificate the server presents.
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try(InputStream in = NetworkServicesTest.class.getResourceAsStream("/server.p12"))
      {
         keyStore.load(in, "changeit".toCharArray());
      }
      final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, "changeit".toCharArray());
      final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(keyStore);
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
      return(context);
   }
}

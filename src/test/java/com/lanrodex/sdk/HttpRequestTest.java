/*
 * Starts a loopback HttpServer for each test, whose handlers answer with fixed text, a 404, an
 * oversized body, an echo of the request, or a reply held back by a latch, and drives the shared
 * request processor against them. The private process helper packs one request into the
 * processor's byte-array arguments and unpacks its one-element output arrays into a Result. The
 * request type picks the behavior seen here: 1 posts, 2 saves the body to the cache folder, and 0
 * with a file path uploads by PUT. The HTTPS and proxy tests add their own servers.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanrodex.sdk.jni.HttpRequestProcessorBase;
import com.lanrodex.sdk.jni.JavaServices;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plays the native side: requests go through the HttpRequestProcessorBase that initialize handed
 * to JavaServices, to servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest
{
   /**
    * Every call passes these as the upload prefix and suffix; only file uploads show them in the
    * body.
    */
   private static final String PREFIX = "<upload>";
   private static final String SUFFIX = "</upload>";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * The /slow handler counts down slowArrived once its request is in, then waits up to 10 seconds
    * on slowRelease, which tearDown releases so no handler thread is left waiting.
    */
   private final CountDownLatch slowArrived = new CountDownLatch(1);
   private final CountDownLatch slowRelease = new CountDownLatch(1);
   private HttpServer server;
   private String base;

   /**
    * Mirrors the processor's outputs: code is its result (0 on success) and status is the HTTP
    * status.
    */
   private static final class Result
   {
      int code;
      int status;
      String contentType;
      byte[] body;
   }

   @Before
   public void setUp() throws Exception
   {
      // Every test loads the ca.crt asset as the trusted CA; the HTTPS test depends on it.
      LanrodexBootstrap.initialize(RuntimeEnvironment.getApplication(), "ca.crt", new String[]{});

      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // A thread pool keeps a /slow handler blocked on its latch from holding up other exchanges.
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/text", exchange -> respond(exchange, 200, "hello".getBytes()));
      server.createContext("/missing", exchange -> respond(exchange, 404, "not here".getBytes()));
      // One byte over 1 MiB; the test expects such a response to fail with 10005.
      server.createContext("/big", exchange -> respond(exchange, 200, new byte[1024 * 1024 + 1]));
      // Answers with the method, the content type and the body that it received.
      server.createContext("/echo", exchange -> respond(exchange, 200, concat((exchange.getRequestMethod() + " "
            + exchange.getRequestHeaders().getFirst("Content-Type") + "\n").getBytes(), exchange.getRequestBody().readAllBytes())));
      server.createContext("/slow", exchange ->
      {
         slowArrived.countDown();
         try
         {
            slowRelease.await(10, TimeUnit.SECONDS);
         }
         catch(final InterruptedException ignored)
         {
         }
         respond(exchange, 200, "late".getBytes());
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @After
   public void tearDown()
   {
      // Releasing the latch first lets a still-waiting /slow handler finish before the server
      // stops.
      slowRelease.countDown();
      server.stop(0);
   }

   @Test
   public void getReturnsStatusContentTypeAndBody()
   {
      final Result ok = get(base + "/text");
      assertEquals(0, ok.code);
      assertEquals(200, ok.status);
      assertEquals("text/plain", ok.contentType);
      assertEquals("hello", new String(ok.body));

      final Result missing = get(base + "/missing");
      assertEquals(0, missing.code);
      assertEquals(404, missing.status);
      // A 404 still yields code 0 and its status, but the test expects the error body to be
      // dropped.
      assertEquals(0, missing.body.length);

      assertEquals(10005, get(base + "/big").code);
      // The .invalid top-level domain never resolves, so the lookup fails.
      assertEquals(10006, get("http://no-such-host.invalid/").code);
      assertEquals(10011, get("not a url").code);
      // Request type 9 is none of the types 0, 1 and 2 used in these tests; the test expects it to
      // be rejected with 10001.
      assertEquals(10001, process(1, base + "/text", 9, "", "", "", false, "", 0).code);
   }

   @Test
   public void postSendsTheFormOrTheXmlBody()
   {
      assertEquals("POST application/x-www-form-urlencoded\na=1&b=2",
            new String(process(1, base + "/echo", 1, "a=1&b=2", "", "", false, "", 0).body));
      // A non-empty XML argument replaces the form as the body and sets text/xml.
      assertEquals("POST text/xml\n<q/>", new String(process(1, base + "/echo", 1, "a=1", "<q/>", "", false, "", 0).body));
   }

   @Test
   public void downloadSavesTheBodyInTheCacheFolder() throws Exception
   {
      final Result result = process(1, base + "/text", 2, "", "", "", false, "", 0);
      assertEquals(0, result.code);
      assertEquals(200, result.status);
      // The saved file takes its name from the URL's last path segment.
      assertEquals("hello", new String(Files.readAllBytes(new File(new String(JavaServices.network.getCacheFolder()), "text").toPath())));

      // The environment is process-wide state, so it is swapped for one whose cache folder does
      // not exist and restored in finally for the other tests.
      final HttpEnvironment.EnvironmentSource joined = HttpEnvironment.getEnvironment();
      HttpEnvironment.setEnvironment(new HttpEnvironment.AssetEnvironmentSource(RuntimeEnvironment.getApplication(), null)
      {
         @Override
         public File getCacheDir()
         {
            return(new File(joined.getCacheDir(), "missing"));
         }
      });
      try
      {
         // Saving into the missing folder must fail with 10007.
         assertEquals(10007, process(1, base + "/text", 2, "", "", "", false, "", 0).code);
      }
      finally
      {
         HttpEnvironment.setEnvironment(joined);
      }
   }

   @Test
   public void uploadPutsTheFileRawOrBase64BetweenPrefixAndSuffix() throws Exception
   {
      final byte[] content = new byte[5000];
      // A fixed seed makes the 5000 bytes the same on every run.
      new Random(1).nextBytes(content);
      final File file = folder.newFile();
      Files.write(file.toPath(), content);

      // Type 0 with a file path sends the file by PUT as text/xml, raw, between prefix and suffix.
      final byte[] raw = process(1, base + "/echo", 0, "", "", file.getPath(), false, "", 0).body;
      assertArrayEquals(concat(("PUT text/xml\n" + PREFIX).getBytes(), content, SUFFIX.getBytes()), raw);

      // With base64 set, only the file part is encoded; prefix and suffix stay as given.
      final String encoded = new String(process(1, base + "/echo", 0, "", "", file.getPath(), true, "", 0).body);
      final String head = "PUT text/xml\n" + PREFIX;
      assertEquals(head, encoded.substring(0, head.length()));
      assertEquals(SUFFIX, encoded.substring(encoded.length() - SUFFIX.length()));
      assertArrayEquals(content, Base64.getDecoder().decode(encoded.substring(head.length(), encoded.length() - SUFFIX.length())));

      // An oversized upload file fails with the same 10005 as an oversized response.
      Files.write(file.toPath(), new byte[1024 * 1024 + 1]);
      assertEquals(10005, process(1, base + "/echo", 0, "", "", file.getPath(), false, "", 0).code);
   }

   @Test
   public void cancelStopsTheIdUntilReuse() throws Exception
   {
      final HttpRequestProcessorBase processor = JavaServices.httpRequestProcessor;
      // Runs id 7 on its own thread, since the call blocks until /slow replies.
      final Future<Result> running = Executors.newSingleThreadExecutor().submit(() -> process(7, base + "/slow", 0, "", "", "", false, "", 0));
      slowArrived.await(10, TimeUnit.SECONDS);

      // Cancelling while the request waits on the server makes it return 5001, and later requests
      // with id 7 also get 5001 until reuse clears the id.
      processor.cancel(7);
      assertEquals(5001, running.get(10, TimeUnit.SECONDS).code);
      assertEquals(5001, process(7, base + "/text", 0, "", "", "", false, "", 0).code);

      processor.reuse(7);
      assertEquals(200, process(7, base + "/text", 0, "", "", "", false, "", 0).status);
   }

   @Test
   public void proxyHostSendsTheRequestThroughAnHttpOrSocksProxy() throws Exception
   {
      // The local server is the HTTP proxy: the URL's own host is never looked up.
      final int port = server.getAddress().getPort();
      // A proxy host without a scheme is used as an HTTP proxy; HttpServer routes the proxied
      // request by its path, so /text answers.
      assertEquals("hello", new String(process(1, "http://proxied.invalid/text", 0, "", "", "", false, "127.0.0.1", port).body));

      try(ServerSocket socks = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         // The fake SOCKS proxy reads one byte and closes, so the request's own result is not
         // checked.
         final Future<Integer> firstByte = Executors.newSingleThreadExecutor().submit(() ->
         {
            try(Socket client = socks.accept())
            {
               return(client.getInputStream().read());
            }
         });
         // The socks5 scheme in the proxy host selects a SOCKS proxy.
         process(1, base + "/text", 0, "", "", "", false, "socks5://127.0.0.1", socks.getLocalPort());
         // A SOCKS 5 client opens with its version byte.
         assertEquals(5, (int)firstByte.get(10, TimeUnit.SECONDS));
      }
   }

   @Test
   public void httpsTrustsTheCaGivenToInitialize() throws Exception
   {
      final HttpsServer trusted = httpsServer("server.p12");
      final HttpsServer other = httpsServer("other.p12");
      try
      {
         final Result result = get("https://127.0.0.1:" + trusted.getAddress().getPort() + "/text");
         assertEquals(0, result.code);
         assertEquals("hello", new String(result.body));

         // A server keyed from the other key store must fail with 10077.
         assertEquals(10077, get("https://127.0.0.1:" + other.getAddress().getPort() + "/text").code);
      }
      finally
      {
         trusted.stop(0);
         other.stop(0);
      }
   }

   /**
    * Builds a loopback HTTPS server on a free port that presents the key and certificate in the
    * named PKCS12 test resource and serves only /text.
    */
   private static HttpsServer httpsServer(final String keyStoreName) throws Exception
   {
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try(InputStream in = HttpRequestTest.class.getResourceAsStream("/" + keyStoreName))
      {
         keyStore.load(in, "changeit".toCharArray());
      }
      final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, "changeit".toCharArray());
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), null, null);

      final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(context));
      https.createContext("/text", exchange -> respond(exchange, 200, "hello".getBytes()));
      https.start();

      return(https);
   }

   private static void respond(final HttpExchange exchange, final int status, final byte[] body) throws IOException
   {
      // Every reply is labelled text/plain, which is the content type the GET test expects.
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      // Length 0 sends the body chunked, so its size is found only while reading it.
      exchange.sendResponseHeaders(status, 0);
      try(OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }

   /**
    * Joins the parts in order into a new array, growing it by each part's length; with no parts it
    * returns an empty array.
    */
   private static byte[] concat(final byte[] ... parts)
   {
      byte[] all = new byte[0];

      for(final byte[] part : parts)
      {
         final int start = all.length;
         all = Arrays.copyOf(all, start + part.length);
         System.arraycopy(part, 0, all, start, part.length);
      }

      return(all);
   }

   private static Result get(final String url)
   {
      return(process(1, url, 0, "", "", "", false, "", 0));
   }

   private static Result process(final int id, final String url, final int type, final String form, final String xml,
         final String filePath, final boolean base64, final String proxyHost, final int proxyPort)
   {
      final Result result = new Result();
      // Outputs start at -1, so a value the processor never writes shows up in the assertions.
      final int[] code = {-1}, status = {-1};
      final byte[][] contentType = {null}, body = {null};

      // Arguments are passed as bytes, the way the native side passes them, and results come back
      // through one-element arrays.
      JavaServices.httpRequestProcessor.process(id, url.getBytes(), form.getBytes(), type, PREFIX.getBytes(), SUFFIX.getBytes(),
            filePath.getBytes(), base64, 0, xml.getBytes(), proxyHost.getBytes(), proxyPort, "test".getBytes(), code, status,
            contentType, body);
      result.code = code[0];
      result.status = status[0];
      // new String throws on a null array, so every call here relies on the processor setting a
      // content type, even on failure.
      result.contentType = new String(contentType[0]);
      result.body = body[0];

      return(result);
   }
}

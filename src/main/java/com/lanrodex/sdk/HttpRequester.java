/*
 * Runs HTTP requests on a shared thread pool and turns every outcome into an HttpResponse carrying
 * either an HTTP status or a numeric result code. execute submits performRequest and waits for it.
 * performRequest opens the connection through an optional proxy and applies the custom TLS
 * context. It then either uploads a file or dispatches on the request type to GET, POST or
 * download-to-cache. Per-id cancel flags and sets of pending futures, guarded by the instance
 * lock, let cancel interrupt running work and refuse new work until resume clears the flag.
 */
package com.lanrodex.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

final class HttpRequester {
    /**
     * Scheme names that select a SOCKS proxy in createProxy; the match is case-sensitive, and
     * every other scheme gives an HTTP proxy.
     */
    private static final Set<String> SOCKS_SCHEMES = new HashSet<String>() {{
        add("socks4");
        add("socks4a");
        add("socks5");
        add("socks5h");
    }};
    private static final byte[] EMPTY_BYTES = "".getBytes();
    /**
     * Cached pool: each submitted request takes an idle thread or a new one, so concurrent execute
     * calls do not queue behind each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static class HttpRequest {
        public String prefix;
        public String suffix;
        public String filePath;
        public boolean base64;
        public long tag;
        public String xmlBody;
        public String proxyHost;
        public int proxyPort;
        public String userAgent;
        /**
         * Timeouts are in milliseconds; connect and read apply to every request, while timeout
         * replaces both for download requests (type 2).
         */
        public int connectTimeout = 15000;
        public int readTimeout = 15000;
        public int timeout = 60000;
        /**
         * 0 is GET, 1 is POST, 2 downloads into the cache directory; any other value yields result
         * code 10001, unless filePath is set, which forces an upload.
         */
        public int requestType = 0;
        public String url;
        public String formBody;
    }

    /**
     * A response carries either a local result code, with httpCode 0 and a null body, or an HTTP
     * status with a body; only the three-argument constructor sets a content type.
     */
    public static class HttpResponse {
        public final int resultCode;
        public final int httpCode;
        public final String contentType;
        public final byte[] body;

        private static int toResultCode(int inCode) {
            return 0;
        }

        /**
         * Used for failures detected locally, before or instead of an HTTP status.
         */
        public HttpResponse(int rc) {
            this.resultCode = rc;
            this.httpCode = 0;
            this.contentType = null;
            this.body = null;
        }

        public HttpResponse(int code, String contentType, byte[] body) {
            this.resultCode = toResultCode(code);
            this.httpCode = code;
            this.contentType = contentType;
            this.body = body;
        }

        public HttpResponse(int code, byte[] body) {
            this.resultCode = toResultCode(code);
            this.httpCode = code;
            this.contentType = null;
            this.body = body;
        }

        /**
         * contentType is null unless the three-argument constructor set it; a non-empty type is
         * encoded in the platform default charset.
         */
        public byte[] getContentTypeBytes() {
            return  StreamUtils.isEmpty(contentType) ? new byte[0] : contentType.getBytes();
        }
    }

    private SSLContext sslContext = null;
    /**
     * Futures of all in-flight requests per id; several execute calls may share an id, and cancel
     * interrupts all of them. The map is only touched while holding the instance lock.
     */
    private final Map<Integer, Set<Future<HttpResponse>>> pendingRequests = new HashMap<Integer, Set<Future<HttpResponse>>>();
    /**
     * Ids cancelled and not yet resumed; a flag here makes execute return 5001 without starting
     * work.
     */
    private final Map<Integer, Boolean> cancelledIds = new HashMap<Integer, Boolean>();

    /**
     * Runs once, when InstanceHolder is first loaded, so the cookie decision follows whichever
     * environment is installed at that moment.
     */
    private HttpRequester() {
        if (HttpEnvironment.getEnvironment().supportsCookieManager()) {
            enableCookies();
        }
    }

    private HttpResponse uploadFile(HttpURLConnection connection, HttpRequest request) throws IOException {
        // Files over 1 MiB are refused with 10005 before any byte is sent, which also bounds the
        // in-memory Base64 copy below.
        long maxBytes = 1024 * 1024;
        File uploadFile = new File(request.filePath);
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        long bytesAvailable = uploadFile.length();
        if (bytesAvailable > maxBytes) {
            return new HttpResponse(10005);
        }
        long encodedSize = bytesAvailable;
        if (request.base64) {
            // Base64 output rounds the input up to whole 3-byte groups: a 10-byte file gives 4 *
            // (12 / 3) = 16 bytes.
            encodedSize = 4 * ((bytesAvailable + 2) / 3);
        }
        if (!StreamUtils.isEmpty(request.prefix)) {
            encodedSize += request.prefix.getBytes().length;
        }
        if (!StreamUtils.isEmpty(request.suffix)) {
            encodedSize += request.suffix.getBytes().length;
        }
        // The declared length must equal the bytes written below, prefix and suffix included, and
        // it must be set before getOutputStream. Prefix and suffix are counted in the same
        // default-charset encoding used when they are written. The 1 MiB cap keeps the file part
        // well inside int range for the cast.
        connection.setFixedLengthStreamingMode((int) encodedSize);
        connection.setRequestProperty("Content-Type", "text/xml");
        InputStream fileStream = null;
        BufferedInputStream bis = null;
        OutputStream output = null;
        BufferedOutputStream bos = null;
        try {
            fileStream = new FileInputStream(uploadFile);
            bis = new BufferedInputStream(fileStream);
            output = connection.getOutputStream();
            bos = new BufferedOutputStream(output);
            if (!StreamUtils.isEmpty(request.prefix)) {
                bos.write(request.prefix.getBytes());
            }
            if (request.base64) {
                // The whole file (at most 1 MiB) is encoded at once, so padding comes only at its end.
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                StreamUtils.copyStream(bis, raw);
                bos.write(Base64.encode(raw.toByteArray(), Base64.NO_WRAP));
            } else {
                StreamUtils.copyStream(bis, bos);
            }
            if (!StreamUtils.isEmpty(request.suffix)) {
                bos.write(request.suffix.getBytes());
            }
        } finally {
            // The streams are closed whether or not writing succeeded.
            StreamUtils.closeAll(bos, output);
            StreamUtils.closeAll(bis, fileStream);
        }
        int responseCode = connection.getResponseCode();
        // Statuses of 400 and above return with an empty body and the stream is not read. Other
        // statuses read the body, and only 200 keeps the content type; the POST and GET branches
        // follow the same pattern.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            return new HttpResponse(responseCode, EMPTY_BYTES);
        }
        byte[] body = readResponseBody(connection);
        if (body == null) {
            return new HttpResponse(10005);
        }
        String contentType = connection.getContentType();
        return HttpURLConnection.HTTP_OK != responseCode ? new HttpResponse(responseCode, body) : new HttpResponse(responseCode, contentType, body);
    }

    public static HttpRequester getInstance() {
        // Holder idiom: the instance is created on the first call, and class initialization makes
        // that happen only once.
        return InstanceHolder.instance;
    }

    private byte[] readResponseBody(HttpURLConnection connection) throws IOException {
        InputStream input = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        try {
            input = connection.getInputStream();
            bis = new BufferedInputStream(input);
            bos = new ByteArrayOutputStream();
            int maxBytes = 1024 * 1024;
            // getContentLength is -1 when no length is announced, so this check passes and only
            // the copy limit below applies.
            int length = connection.getContentLength();
            if (length > maxBytes) {
                // announced body is larger than the limit
                connection.disconnect();
                return null;
            }
            if (!StreamUtils.copyLimited(bis, bos, maxBytes)) {
                // body turned out larger than the limit
                connection.disconnect();
                return null;
            }
            return bos.toByteArray();
        } finally {
            StreamUtils.closeAll(bos);
            StreamUtils.closeAll(bis, input);
        }
    }

    private HttpResponse performRequest(HttpRequest request) {
        try {
            URL url = new URL(request.url);
            // createProxy returns NO_PROXY when no proxy is configured or it cannot be parsed, so
            // such requests connect directly.
            URLConnection connection = url.openConnection(createProxy(request));
            if (!(connection instanceof HttpURLConnection)) {
                // A URL whose connection is not an HttpURLConnection, such as a file: URL, ends
                // here with 10003.
                return new HttpResponse(10003);
            }
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setConnectTimeout(request.connectTimeout);
            httpConnection.setReadTimeout(request.readTimeout);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestProperty("User-Agent", request.userAgent);
            if (httpConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)httpConnection;
                // When no certificate is configured or it failed to load, the null context leaves
                // the default socket factory in place.
                SSLContext sslContext = loadSslContext();
                if (null != sslContext) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            // A non-empty filePath always means a PUT upload, whatever requestType says.
            return !StreamUtils.isEmpty(request.filePath) ? uploadFile(httpConnection, request) : executeConnection(httpConnection, request);
        } catch (UnknownHostException unknownHost) {
            return new HttpResponse(10006);
        } catch (MalformedURLException malformedUrl) {
            ErrorLogger.logError(malformedUrl);
            return new HttpResponse(10011);
        } catch (SSLHandshakeException sslHandshake) {
            ErrorLogger.logError(sslHandshake);
            return new HttpResponse(10077);
        } catch (SSLPeerUnverifiedException peerUnverified) {
            ErrorLogger.logError(peerUnverified);
            return new HttpResponse(10077);
        } catch (SocketTimeoutException socketTimeout) {
            ErrorLogger.logError(socketTimeout);
            return new HttpResponse(10028);
        } catch (EOFException ioe) {
            ErrorLogger.logError(ioe);
            return new HttpResponse(10012);
        } catch (IOException ioe) {
            ErrorLogger.logError(ioe);
            // a failed hostname verification is recognized by its message text
            String message = ioe.getMessage();
            if (null != message && Pattern.matches("^Hostname '.*' was not verified$", message)) {
                return new HttpResponse(10077);
            } else {
                return new HttpResponse(10012);
            }
        }
    }

    private HttpResponse executeConnection(HttpURLConnection connection, HttpRequest request) throws IOException {
        // default is listed first but matches only types other than 0, 1 and 2; every case
        // returns, so none falls through.
        switch (request.requestType) {
            default:
                return new HttpResponse(10001);
            case 2: 
                // Downloads replace the connect and read timeouts set in performRequest with the
                // longer request.timeout.
                connection.setConnectTimeout(request.timeout);
                connection.setReadTimeout(request.timeout);
                connection.setRequestMethod("GET");
                // The cache file is named after the last path segment of the request URL: a path
                // of /files/data.bin writes cacheDir/data.bin and replaces any earlier file of
                // that name.
                File file = new File(connection.getURL().getPath());
                String fileName = file.getName();
                File cacheDir = HttpEnvironment.getEnvironment().getCacheDir();
                if (null != cacheDir && cacheDir.exists()) {
                    File cacheFile = new File(cacheDir, fileName);
                    InputStream input = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fileOutput = null;
                    BufferedOutputStream bos = null;
                    try {
                        // The input stream is opened before the cache file, so if the connection
                        // fails here no file is created.
                        input = connection.getInputStream();
                        bis = new BufferedInputStream(input);
                        fileOutput = new FileOutputStream(cacheFile);
                        bos = new BufferedOutputStream(fileOutput);
                        StreamUtils.copyStream(bis, bos);
                    } finally {
                        StreamUtils.closeAll(bos, fileOutput);
                        StreamUtils.closeAll(bis, input);
                    }
                    int responseCode = connection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK != responseCode) {
                        // A non-200 status discards the downloaded file, so error content does not
                        // stay in the cache.
                        if (!cacheFile.delete()) {
                            ErrorLogger.logMessage("Failed to delete file " + cacheFile.getPath());
                        }
                        return new HttpResponse(responseCode, EMPTY_BYTES);
                    }
                    String contentType = connection.getContentType();
                    // On success the data stays in the cache file; the response carries only the
                    // status and the content type.
                    return new HttpResponse(responseCode, contentType, EMPTY_BYTES);
                }
                // Reached when the environment gives no cache directory or the directory does not
                // exist.
                return new HttpResponse(10007);
            case 1: {
                connection.setRequestMethod("POST");
                String dataString = null;
                // An XML body takes precedence; the form body is sent only when xmlBody is empty.
                if (StreamUtils.isEmpty(request.xmlBody)) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    dataString = request.formBody;
                } else {
                    connection.setRequestProperty("Content-Type", "text/xml");
                    dataString = request.xmlBody;
                }
                OutputStream output = null;
                BufferedOutputStream bos = null;
                byte[] data = dataString.getBytes();
                connection.setDoOutput(true);
                // The length is taken from the encoded bytes rather than the string, so it matches
                // exactly what is written.
                connection.setFixedLengthStreamingMode(data.length);
                try {
                    output = connection.getOutputStream();
                    bos = new BufferedOutputStream(output);
                    bos.write(data);
                } finally {
                    StreamUtils.closeAll(bos, output);
                }
                int responseCode = connection.getResponseCode();
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return new HttpResponse(responseCode, EMPTY_BYTES);
                }
                byte[] body = readResponseBody(connection);
                if (body == null) {
                    return new HttpResponse(10005);
                }
                String contentType = connection.getContentType();
                return HttpURLConnection.HTTP_OK != responseCode ? new HttpResponse(responseCode, body) : new HttpResponse(responseCode, contentType, body);
            }
            case 0: {
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return new HttpResponse(responseCode, EMPTY_BYTES);
                }
                byte[] body = readResponseBody(connection);
                if (body == null) {
                    return new HttpResponse(10005);
                }
                String contentType = connection.getContentType();
                return HttpURLConnection.HTTP_OK != responseCode ? new HttpResponse(responseCode, body) : new HttpResponse(responseCode, contentType, body);
            }
        }
    }

    /**
     * Installs an in-memory CookieManager as the process-wide default, so cookies set by any
     * response are sent on later URLConnections in the process, including connections opened
     * elsewhere.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD) private static void enableCookies() {
        CookieHandler.setDefault(new CookieManager());
    }

    private SSLContext loadSslContext() {
        // A loaded context is kept for later calls. If no stream is available or loading fails,
        // sslContext stays null and the next HTTPS request tries again.
        if (null == sslContext) {
            InputStream in = null;
            try {
                in = HttpEnvironment.getEnvironment().openConfigStream();
                if (null == in) {
                    return null;
                }
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(in);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // Only the first certificate in the stream is read, and it becomes the sole
                    // trust anchor, because the trust manager is built from this keystore alone.
                    Certificate ca = cf.generateCertificate(bis);
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // load(null, null) initializes an empty keystore so that an entry can be
                    // added.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);
                    sslContext = context;
                } finally {
                    StreamUtils.closeAll(bis);
                }
            } catch (IOException | KeyManagementException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
                ErrorLogger.logError(e);
            } finally {
                StreamUtils.closeAll(in);
            }
        }
        return sslContext;
    }

    private boolean isCancelled(int id) {
        Boolean cancelled = cancelledIds.get(id);
        // A missing entry counts as not cancelled; callers hold the instance lock.
        return null != cancelled && cancelled;
    }

    public HttpResponse execute(final int id, final HttpRequest request) {
        Future<HttpResponse> future = null;
        // The cancel check and the registration of the future happen under one lock. A concurrent
        // cancel therefore either sees the future and interrupts it, or sets the flag before this
        // check.
        synchronized (this) {
            // check to see if canceled
            if (isCancelled(id)) {
                return new HttpResponse(5001);
            }
            future = executor.submit(new Callable<HttpResponse>() {

                @Override public HttpResponse call() {
                    return performRequest(request);
                }
            });
            if (null == pendingRequests.get(id)) {
                pendingRequests.put(id, new HashSet<Future<HttpResponse>>());
            }
            pendingRequests.get(id).add(future);
        }
        try {
            // The caller blocks here; cancel(true) on the future makes get throw
            // CancellationException, which maps to 5001 like an interrupt of the waiting thread.
            HttpResponse response = future.get();
            synchronized (this) {
                // canceled while the request was running
                if (isCancelled(id)) {
                    return new HttpResponse(5001);
                }
            }
            return response;
        } catch (InterruptedException e) {
            ErrorLogger.logError(e);
            return new HttpResponse(5001);
        } catch (CancellationException e) {
            ErrorLogger.logError(e);
            return new HttpResponse(5001);
        } catch (ExecutionException e) {
            // performRequest catches IOExceptions itself, so this branch covers other exceptions
            // thrown inside it.
            ErrorLogger.logError(e);
            return new HttpResponse(10050);
        } finally {
            synchronized (this) {
                // The future is removed on every path; the per-id set itself stays in the map,
                // empty, after its last request.
                pendingRequests.get(id).remove(future);
            }
        }
    }

    Proxy createProxy(HttpRequest request) {
        if (StreamUtils.isEmpty(request.proxyHost)) {
            return Proxy.NO_PROXY;
        }
        URI uri = null;
        try {
            uri = new URI(request.proxyHost);
            if (StreamUtils.isEmpty(uri.getScheme())) {
                // default HTTP
                uri = new URI("http://" + request.proxyHost);
            }
            // The port always comes from proxyPort; any port written in proxyHost is not used.
            InetSocketAddress address = new InetSocketAddress(uri.getHost(), request.proxyPort);
            String scheme = uri.getScheme();
            if (SOCKS_SCHEMES.contains(scheme)) {
                return new Proxy(Proxy.Type.SOCKS, address);
            } else {
                return new Proxy(Proxy.Type.HTTP, address);
            }
        } catch (URISyntaxException e) {
            ErrorLogger.logError(e);
            // An unparsable proxy string makes the request connect directly instead of failing.
            return Proxy.NO_PROXY;
        }
    }

    public void cancel(final int id) {
        synchronized (this) {
            // The flag stays set until resume, so every later execute with this id returns 5001 at
            // once.
            cancelledIds.put(id, true);
            if (null != pendingRequests.get(id)) {
                for (Future<HttpResponse> pending : pendingRequests.get(id)) {
                    // Passing true interrupts the pool thread running the request, and the execute
                    // call waiting on it gets CancellationException.
                    pending.cancel(true);
                }
            }
        }
    }

    public void resume(final int id) {
        synchronized (this) {
            cancelledIds.remove(id);
        }
    }

    private static class InstanceHolder {
        private static final HttpRequester instance = new HttpRequester();
    }
}

/*
 * Holds a replaceable, process-wide source of the platform settings HttpRequester reads: a stream
 * holding a trust certificate, a cache directory for downloads, and whether to install a cookie
 * manager. The default source supplies neither a stream nor a directory, so HTTPS uses the
 * platform trust and download requests end with a result code. The asset-backed source reads these
 * from an Android context. The requester reads the cookie setting once, when it is created, and
 * keeps any TLS context it loads, so setEnvironment should run before the first request.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class HttpEnvironment {

    public static class AssetEnvironmentSource implements EnvironmentSource {

        private final String assetPath;
        private final Context context;

        public AssetEnvironmentSource(Context context, String assetPath) {
            this.context = context;
            this.assetPath = assetPath;
        }

        @Override
        public InputStream openConfigStream() {
            // An empty path means no certificate, the same answer the default source gives; an
            // asset that cannot be opened is logged and also reported as null.
            if (StreamUtils.isEmpty(assetPath)) {
                return null;
            }
            try {
                return context.getAssets().open(assetPath);
            } catch (IOException e) {
                ErrorLogger.logError(e);
                return null;
            }
        }

        @Override
        public File getCacheDir() {
            return context.getCacheDir();
        }

        @Override
        public boolean supportsCookieManager() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

    }


    public interface EnvironmentSource {

        InputStream openConfigStream();

        File getCacheDir();

        boolean supportsCookieManager();

    }

    private static EnvironmentSource environment = new DefaultEnvironmentSource();

    public static EnvironmentSource getEnvironment() {
        return environment;
    }

    public static void setEnvironment(EnvironmentSource source) {
        environment = source;
    }

    private static class DefaultEnvironmentSource implements EnvironmentSource {

        @Override
        public InputStream openConfigStream() {
            return null;
        }

        @Override
        public File getCacheDir() {
            return null;
        }

        @Override
        public boolean supportsCookieManager() {
            return true;
        }

    }

}

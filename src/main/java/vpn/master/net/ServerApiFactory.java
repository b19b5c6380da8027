/*
 * Builds a Retrofit instance for the given base URL on top of a newly built OkHttp client, so each
 * call returns a separate client with its own connection pool. Every request passes through an
 * interceptor that adds app identity headers. Connections use a 15 second connect timeout, accept
 * only TLS 1.0 to 1.2 with four ECDHE-RSA cipher suites, and open their sockets through a factory
 * that tags thread traffic. Responses may be served from a 10 MB disk cache in the app cache
 * directory, and bodies are converted to model objects by a default Gson converter.
 */
package vpn.master.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.google.gson.GsonBuilder;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class ServerApiFactory {

    /**
     * baseUrl must end with "/" or Retrofit.Builder throws IllegalArgumentException, and the
     * relative paths in ServerApi are resolved against it. Because only a TLS connection spec is
     * configured, OkHttp refuses requests to an http base URL.
     */
    public static Retrofit createApiService(final Context context, String baseUrl) {

        // Build a json configuration with the server date format (the result is not used)
        new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // Create api interceptor for our retrofit client
        Interceptor interceptor = new Interceptor() {
            // Added with addInterceptor, so it runs once per call, ahead of the cache and of any
            // redirect or retry.
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                Request original = chain.request().newBuilder().build();

                // Adding App`s headers
                String appVersion = null;
                String appVersionCode = null;
                String appName = null;
                // Package info is looked up on every request, not once per client.
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    appName = packageInfo.packageName;
                    appVersion = packageInfo.versionName;
                    appVersionCode = String.valueOf(packageInfo.versionCode);

                    // header() replaces any existing value under the same name rather than adding
                    // a second one.
                    original = (original.newBuilder())
                            .header("package-name", appName)
                            .header("version", appVersion)
                            .header("version-code", appVersionCode)
                            .build();

                } catch (PackageManager.NameNotFoundException e) {
                    // The lookup failed, so only the package name, taken from the context, is
                    // sent, and the two version headers are left out.
                    appName = context.getPackageName();
                    original = (original.newBuilder())
                            .header("package-name", appName)
                            .build();
                }

                // Finally continue request
                return chain.proceed(original);
            }
        };

        // Create OkHttp client
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(15, TimeUnit.SECONDS)

                /**
                 * 1. Restrict TLS versions and cipher suites
                 */
                .connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA)
                        .build()))

                /**
                 * 1. Adding TAG to mobile traffic for all request
                 */
                .socketFactory(new SocketFactory() {
                    // Plain sockets come from the platform default factory, and OkHttp adds TLS on
                    // top of them for https.
                    private SocketFactory delegate = SocketFactory.getDefault();

                    // OkHttp's direct connections request an unconnected socket through this
                    // overload and connect it themselves. The other overloads apply the same tag
                    // for callers that pass an address.
                    @Override
                    public Socket createSocket() throws IOException {
                        Socket socket = delegate.createSocket();
                        // setThreadStatsTag marks the calling thread, not just this socket, so the
                        // tag stays on that thread after this returns and also covers its later
                        // traffic.
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        Socket socket = delegate.createSocket(host, port);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                        Socket socket = delegate.createSocket(host, port, localAddress, localPort);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(InetAddress host, int port) throws IOException {
                        Socket socket = delegate.createSocket(host, port);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }
                })

                /**
                 * 1. Using disk cache to save network data for 10MB
                 */
                .cache(new Cache(context.getCacheDir(), 10L * 1024 * 1024))

                .build();

        // Create api client with retrofit
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }
}

// Stand-in for the app's API server, which can't be had: on this machine only, it serves
// v2/servers, v2/server/{id}, speedtest and the privacy page over HTTPS (the key that the build
// makes, from javax.net.ssl.keyStore), and a speed-test endpoint over HTTP that sends and reads
// at a link's pace.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class ApiServer {

    private static final int CHUNK = 64 * 1024;
    private static final int DOWNLOAD_SIZE = 16 * CHUNK;
    private static final long PAUSE_MS = 50;

    private final JsonArray servers;
    private final HttpsServer api;
    private final HttpServer speedTest;

    /** Listens on localhost, on that port (0 for any), with the servers of servers.json. */
    public ApiServer(int port) throws IOException, GeneralSecurityException {
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("servers.json"), StandardCharsets.UTF_8)) {
            servers = new JsonParser().parse(reader).getAsJsonArray();
        }
        InetAddress localhost = InetAddress.getLoopbackAddress();
        api = HttpsServer.create(new InetSocketAddress(localhost, port), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        api.createContext("/", this::serveApi);
        api.setExecutor(Executors.newCachedThreadPool());
        speedTest = HttpServer.create(new InetSocketAddress(localhost, 0), 0);
        speedTest.createContext("/speedtest", this::serveSpeedTest);
        speedTest.setExecutor(Executors.newCachedThreadPool());
        api.start();
        speedTest.start();
    }

    /** The API's base URL. */
    public String url() {
        return "https://localhost:" + api.getAddress().getPort() + "/";
    }

    public void stop() {
        api.stop(0);
        speedTest.stop(0);
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject data = new JsonObject();
        if (path.equals("/v2/servers")) {
            JsonArray list = new JsonArray();
            for (JsonElement server : servers) {
                JsonObject entry = server.getAsJsonObject().deepCopy();
                entry.remove("username");
                entry.remove("password");
                list.add(entry);
            }
            data.add("servers", list);
        } else if (path.startsWith("/v2/server/")) {
            JsonObject server = find(path.substring("/v2/server/".length()));
            if (server == null) {
                send(exchange, 404, data);
                return;
            }
            server.addProperty("config", "client\ndev tun\nproto udp\nremote "
                    + server.get("ip").getAsString() + " 1194\nauth-user-pass\n");
            data.add("server", server);
        } else if (path.equals("/privacy")) {
            write(exchange, 200, "text/html", "<html><body><h1>Privacy policy</h1></body></html>");
            return;
        } else if (path.equals("/speedtest")) {
            JsonObject server = new JsonObject();
            server.addProperty("url", "http://localhost:" + speedTest.getAddress().getPort() + "/speedtest");
            data.add("server", server);
        } else {
            send(exchange, 404, data);
            return;
        }
        send(exchange, 200, data);
    }

    private JsonObject find(String id) {
        for (JsonElement server : servers) {
            if (server.getAsJsonObject().get("id").getAsString().equals(id)) {
                return server.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", status == 200);
        body.add("data", data);
        write(exchange, status, "application/json", body.toString());
    }

    private static void write(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET sends the download test's bytes, any other method reads the upload test's body. */
    private void serveSpeedTest(HttpExchange exchange) throws IOException {
        byte[] chunk = new byte[CHUNK];
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(200, DOWNLOAD_SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int sent = 0; sent < DOWNLOAD_SIZE; sent += CHUNK) {
                        out.write(chunk);
                        out.flush();
                        Thread.sleep(PAUSE_MS);
                    }
                }
            } else {
                try (InputStream in = exchange.getRequestBody()) {
                    while (in.read(chunk) != -1) {
                        Thread.sleep(PAUSE_MS);
                    }
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

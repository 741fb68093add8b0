// Stand-in for the fleet backend that OtaUpdater talks to: serves the OTA manifest and the APK it points at, on loopback.
// Run: java stubs/OtaBackend.java PORT APK_FILE VERSION_CODE VERSION_NAME [DEVICE_TOKEN]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class OtaBackend {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path apk = Path.of(args[1]);
        int versionCode = Integer.parseInt(args[2]);
        String versionName = args[3].replace("\\", "\\\\").replace("\"", "\\\"");
        String token = args.length > 4 ? args[4] : "";
        String apkPath = "/apk/" + apk.getFileName();
        byte[] bytes = Files.readAllBytes(apk);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String deviceToken = exchange.getRequestHeaders().getFirst("X-Device-Token");
            boolean allowed = token.isEmpty() || ("Bearer " + token).equals(auth) || token.equals(deviceToken);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/ota/manifest")) {
                System.out.println("manifest: device_id=" + deviceId(exchange.getRequestURI().getRawQuery())
                        + " Authorization=" + auth + " X-Device-Token=" + deviceToken);
                if (!allowed) {
                    send(exchange, 401, new byte[0]);
                    return;
                }
                String json = "{\"manifest\":{\"version_code\":" + versionCode
                        + ",\"version_name\":\"" + versionName
                        + "\",\"apk_url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath
                        + "\",\"sha256\":\"" + sha256 + "\",\"size_bytes\":" + bytes.length + "}}";
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(apkPath)) {
                send(exchange, allowed ? 200 : 401, allowed ? bytes : new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("OTA backend stand-in on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    private static String deviceId(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("device_id=")) {
                return URLDecoder.decode(pair.substring("device_id=".length()), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

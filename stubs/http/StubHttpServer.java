// Stand-in for the vendor's HTTP servers the SDK calls: the IP geolocation service
// (GET .../ip_geo, reached through the JVM's http.proxyHost/http.proxyPort) and the log upload
// service (POST .../upload, multipart/form-data). Run: java StubHttpServer.java <port> <saveDir>
// Uploads are saved under saveDir: the file part under its file name, the form fields beside it
// in <file name>.properties (fields.properties when no file part came).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubHttpServer {

    static Path saveDir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        saveDir = Path.of(args.length > 1 ? args[1] : "stub-http");
        Files.createDirectories(saveDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubHttpServer::handle);
        server.start();
        System.out.println("StubHttpServer on 127.0.0.1:" + port + ", saving to " + saveDir);
    }

    static void handle(HttpExchange ex) throws IOException {
        // Proxied requests carry an absolute URI; only its path matters here.
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.endsWith("/ip_geo")) {
            reply(ex, 200, ipGeo(ex));
        } else if (path.endsWith("/upload")) {
            reply(ex, 200, upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
        } else {
            reply(ex, 404, "{\"code\":404,\"msg\":\"no such path: " + path + "\"}");
        }
    }

    /** Describes the caller from what the request shows. */
    static String ipGeo(HttpExchange ex) {
        InetSocketAddress remote = ex.getRemoteAddress();
        String ip = remote.getAddress().getHostAddress();
        String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost()
                : ex.getRequestHeaders().getFirst("Host");
        return "{\"ip\":\"" + ip + "\",\"port\":" + remote.getPort()
                + ",\"ip_type\":\"" + (remote.getAddress() instanceof java.net.Inet6Address ? "ipv6" : "ipv4") + "\""
                + ",\"host\":\"" + host + "\"}";
    }

    /** Saves the file part and the fields; code 200 only when a file part came. */
    static String upload(String contentType, byte[] body) throws IOException {
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (bm == null || !contentType.startsWith("multipart/form-data") || !bm.find()) {
            return "{\"code\":400,\"msg\":\"not multipart/form-data\"}";
        }
        // ISO-8859-1 keeps one char per byte, so file bytes survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        Properties fields = new Properties();
        String fileName = null;
        byte[] fileData = null;
        Pattern namePat = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filePat = Pattern.compile("filename=\"([^\"]*)\"");
        String[] parts = all.split(Pattern.quote(delim));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) {
                break;
            }
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher fm = filePat.matcher(headers);
            Matcher nm = namePat.matcher(headers);
            if (fm.find()) {
                fileName = Path.of(fm.group(1)).getFileName().toString();
                fileData = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (nm.find()) {
                fields.setProperty(nm.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        // Fields first, then the file moved in whole, so a reader that sees the file sees both.
        try (OutputStream out = Files.newOutputStream(saveDir.resolve((fileName == null ? "fields" : fileName) + ".properties"))) {
            fields.store(out, "form fields of the upload");
        }
        if (fileName == null) {
            return "{\"code\":400,\"msg\":\"no file part\"}";
        }
        Path tmp = Files.write(saveDir.resolve(fileName + ".part"), fileData);
        Files.move(tmp, saveDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return "{\"code\":200,\"msg\":\"ok\",\"file\":\"" + fileName + "\",\"size\":" + fileData.length + "}";
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

/*
 * Stand-in for the remote key server that SyncApiKeyJob reads; the real one can't be had here.
 * Run: java stubs/KeyServer.java PORT KEYFILE
 * Clients reach it as their HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT).
 * KEYFILE has a key a line: TYPE KEY [STATUS]. It is read again on every request, so edits
 * show at the next sync. GET .../auth_key/apikey/TYPE.json answers
 * {"data":{"apikeys":[{"key":...,"status":...},...]}} with that type's keys.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyServer {

    private static final Pattern PATH = Pattern.compile(".*/auth_key/apikey/([^/]+)\\.json");

    public static void main(String[] args) throws Exception {
        Path keyFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            boolean found = m.matches();
            byte[] body = found ? keysOf(m.group(1), keyFile).getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("key server on " + server.getAddress() + ", keys from " + keyFile);
    }

    private static String keysOf(String type, Path keyFile) throws java.io.IOException {
        StringJoiner keys = new StringJoiner(",", "{\"data\":{\"apikeys\":[", "]}}");
        for (String line : Files.readAllLines(keyFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && f[0].equals(type)) {
                keys.add("{\"key\":\"" + f[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                        + (f.length > 2 ? ",\"status\":" + Integer.parseInt(f[2]) : "") + "}");
            }
        }
        return keys.toString();
    }

}

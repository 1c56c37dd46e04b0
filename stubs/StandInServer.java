/*
 * Stand-in, JDK only, for two outside servers on this machine:
 * - the shader-variant collector: each POSTed record is printed and answered 200;
 * - the payment platform: GET /items?platform=P&country=C answers the file P-C.json of the item
 *   folder given, {"items":[..],"allItems":[..]}, and 404 when there is none.
 * Start: java stubs/StandInServer.java <port> [item folder]
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        Path itemFolder = Path.of(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                Path items = itemFolder.resolve(query.get("platform") + "-" + query.get("country") + ".json");
                if (Files.isRegularFile(items)) {
                    answer = Files.readAllBytes(items);
                } else {
                    status = 404;
                }
                System.out.println("GET " + exchange.getRequestURI() + " -> " + status);
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + args[0]);
    }
}

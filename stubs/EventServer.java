/*
 * Stand-in for the push back end's event endpoint, which can't be had here: it takes the events that
 * re.notifica.Notificare sends and prints each one, for runs on this machine. It is not the back end.
 *
 * Start: java stubs/EventServer.java [port]   (default 8080, on 127.0.0.1 only)
 * POST /event with a JSON object body: prints it on a line of its own and answers 201; any other body: 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {

    private static final Pattern STRING = Pattern.compile("\"(?:[^\"\\\\\\u0000-\\u001f]|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*\"");
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/event", EventServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/event");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = 400;
            try {
                if (body.startsWith("{") && skip(body, value(body, 0)) == body.length()) {
                    // A JSON line break may only stand between tokens, so a space keeps the event the same.
                    System.out.println(body.replaceAll("\\s*[\\r\\n]+\\s*", " "));
                    status = 201;
                }
            } catch (RuntimeException e) {
                // not JSON
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // Returns the index after the JSON value that starts at i; throws when none does.
    private static int value(String s, int i) {
        i = skip(s, i);
        char c = s.charAt(i);
        if (c != '{' && c != '[') {
            Matcher m = (c == '"' ? STRING : LITERAL).matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("no value at " + i);
            }
            return m.end();
        }
        char end = c == '{' ? '}' : ']';
        i = skip(s, i + 1);
        if (s.charAt(i) == end) {
            return i + 1;
        }
        while (true) {
            if (c == '{') {
                i = skip(s, i);
                if (s.charAt(i) != '"' || s.charAt(i = skip(s, value(s, i))) != ':') {
                    throw new IllegalArgumentException("no member at " + i);
                }
                i++;
            }
            i = skip(s, value(s, i));
            if (s.charAt(i) == end) {
                return i + 1;
            }
            if (s.charAt(i) != ',') {
                throw new IllegalArgumentException("no separator at " + i);
            }
            i++;
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        return i;
    }
}

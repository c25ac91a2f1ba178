package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the bus operator's server, run with plain java on this machine:
 *
 *   java stubs/server/operator/OperatorServer.java [port] [arrivals file] [schedule pdf]
 *
 * GET /arrivals?stop=ID answers a JSON array with one object per line at that stop, each with
 * its estimations (destination, remainingDist, remainingTime in seconds, vehicle). The arrivals
 * file gives each bus as of the server's start, one per line as
 * "stop;line;destination;metres;seconds;vehicle"; each answer counts the time down since then,
 * and buses that have arrived drop out. GET of any path ending in .pdf answers the schedule PDF.
 */
public class OperatorServer {

    private final List<String[]> buses = new ArrayList<>();
    private final Path pdf;
    private final long start = System.currentTimeMillis();

    private OperatorServer(Path arrivals, Path pdf) throws IOException {
        this.pdf = pdf;
        for (String line : Files.readAllLines(arrivals, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                buses.add(line.split(";"));
            }
        }
    }

    public static HttpServer start(int port, Path arrivals, Path pdf) throws IOException {
        OperatorServer operator = new OperatorServer(arrivals, pdf);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", operator::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path here = Paths.get("stubs/server");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port, args.length > 1 ? Paths.get(args[1]) : here.resolve("arrivals.txt"),
                args.length > 2 ? Paths.get(args[2]) : here.resolve("horario.pdf"));
        System.out.println("Operator server stand-in on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".pdf")) {
            send(exchange, "application/pdf", Files.readAllBytes(pdf));
        } else if (path.equals("/arrivals")) {
            send(exchange, "application/json", arrivals(stopOf(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String stopOf(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("stop=")) {
                    return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** The buses still on their way to the stop, grouped by line. */
    String arrivals(String stop) {
        double elapsed = (System.currentTimeMillis() - start) / 1000.0;
        Map<String, List<String>> byLine = new LinkedHashMap<>();
        for (String[] bus : buses) {
            double seconds = Double.parseDouble(bus[4]);
            double remaining = seconds - elapsed;
            if (!bus[0].equals(stop) || remaining <= 0) {
                continue;
            }
            long metres = Math.round(Double.parseDouble(bus[3]) * remaining / seconds);
            byLine.computeIfAbsent(bus[1], k -> new ArrayList<>()).add("{\"destination\":\"" + escape(bus[2])
                    + "\",\"remainingDist\":" + metres + ",\"remainingTime\":" + Math.round(remaining)
                    + ",\"vehicle\":" + bus[5] + "}");
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, List<String>> line : byLine.entrySet()) {
            lines.add("{\"line\":" + line.getKey() + ",\"estimations\":[" + String.join(",", line.getValue()) + "]}");
        }
        return "[" + String.join(",", lines) + "]";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

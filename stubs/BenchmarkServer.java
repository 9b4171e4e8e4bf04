// Stand-in for the benchmark server, which can't be had here: serves the shared list file and
// appends uploaded results to it. Start: java stubs/BenchmarkServer.java PORT FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class BenchmarkServer {

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/FibonacciBenchmark/list.txt", exchange ->
                answer(exchange, Files.exists(file) ? Files.readAllBytes(file) : new byte[0]));
        server.createContext("/FibonacciBenchmark/upload.php", exchange -> {
            String value = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("value=".length()), StandardCharsets.UTF_8);
            Files.writeString(file, value + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

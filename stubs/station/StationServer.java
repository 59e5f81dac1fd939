/*
 * Stand-in for the servers the app talks to, which can't be had here: the channel-list API
 * (GET /channels/ answers with the list file it was started with) and the radio stations (any
 * other path is an endless ICY stream of filler audio bytes with a metadata block every METAINT
 * bytes). The stream's query decides what it carries:
 *   title=...   a StreamTitle; several cycle, each for period=MS (default 2000)
 *   charset=... the charset of the title bytes (default UTF-8)
 *   end=N       the stream ends after N audio bytes
 *   break=N     the stream breaks off after N audio bytes
 * The hosts file beside it points the app's host names at this machine.
 * Start: java -cp target/classes station.StationServer LIST_FILE [PORT]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer {
    static final int METAINT = 1024;
    /** Time between metadata blocks, so that a stream flows at about 20 KB/s */
    static final int PACE = 50;

    public static HttpServer start(int port, byte[] list) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A handler that throws leaves the exchange unclosed, and the server drops the connection.
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/channels/")) {
                exchange.sendResponseHeaders(200, list.length);
                exchange.getResponseBody().write(list);
            } else {
                stream(exchange);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void stream(HttpExchange exchange) throws IOException {
        List<String> titles = new ArrayList<>();
        String charset = "UTF-8";
        long period = 2000, end = -1, cut = -1;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
            switch (kv[0]) {
                case "title": titles.add(value); break;
                case "charset": charset = value; break;
                case "period": period = Long.parseLong(value); break;
                case "end": end = Long.parseLong(value); break;
                case "break": cut = Long.parseLong(value); break;
            }
        }

        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long started = System.currentTimeMillis();
        for (long sent = METAINT; ; sent += METAINT) {
            out.write(new byte[METAINT]);
            if (sent >= cut && cut >= 0) {
                out.flush();
                // Leaves the chunked body unfinished: the client's read fails.
                throw new IOException("stream broken off");
            }
            String title = titles.isEmpty() ? ""
                    : titles.get((int) ((System.currentTimeMillis() - started) / period % titles.size()));
            byte[] text = ("StreamTitle='" + title + "';").getBytes(charset);
            int blocks = Math.min((text.length + 15) / 16, 255);
            byte[] meta = new byte[1 + blocks * 16];
            meta[0] = (byte) blocks;
            System.arraycopy(text, 0, meta, 1, Math.min(text.length, blocks * 16));
            out.write(meta);
            out.flush();
            if (sent >= end && end >= 0)
                return;
            try {
                Thread.sleep(PACE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 80, Files.readAllBytes(Paths.get(args[0])));
        System.out.println("Station stand-in listening on port " + (args.length > 1 ? args[1] : "80"));
    }
}

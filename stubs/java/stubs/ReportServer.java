package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the report receiving server and the app monitor's config and upload server, which
 * can't be had: a small HTTP server on this machine that accepts each POST, keeps its body and
 * answers 200 (or the status set with setStatus). A path given a response with setResponse (the
 * monitor's config at /monitor/switch) answers it to any request, and a GET there is kept as its
 * query. Run alone: java stubs.ReportServer [port [config file]], default 8765; the config file's
 * text is then answered at /monitor/switch.
 */
public class ReportServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<String>();
    private final Map<String, String> responses = new HashMap<String, String>();
    private volatile int status = 200;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address to post to, e.g. http://127.0.0.1:8765/report. */
    public String url() {
        return url("/report");
    }

    /** The address of path on this server, e.g. http://127.0.0.1:8765/monitor. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized void setResponse(String path, String body) {
        responses.put(path, body);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The bodies received so far, in order. */
    public synchronized List<String> bodies() {
        return new ArrayList<String>(bodies);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String response;
        synchronized (this) {
            response = responses.get(exchange.getRequestURI().getPath());
        }
        if (response != null && "GET".equals(exchange.getRequestMethod())) {
            synchronized (this) {
                bodies.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            }
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        } else {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            synchronized (this) {
                bodies.add(out.toString("UTF-8"));
            }
        }
        if (response != null) {
            byte[] bytes = response.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        if (args.length > 1) {
            server.setResponse("/monitor/switch", new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
        }
        System.out.println("report server at " + server.url());
    }
}

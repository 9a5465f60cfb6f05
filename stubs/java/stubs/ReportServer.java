package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report receiving server, which can't be had: a small HTTP server on this
 * machine that accepts each POST, keeps its body and answers 200 (or the status set with
 * setStatus). Run alone: java stubs.ReportServer [port], default 8765.
 */
public class ReportServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<String>();
    private volatile int status = 200;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address to post to, e.g. http://127.0.0.1:8765/report. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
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
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        synchronized (this) {
            bodies.add(out.toString("UTF-8"));
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("report server at " + server.url());
    }
}

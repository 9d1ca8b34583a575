/*
 * Plain stand-in for the game's update servers (see README): a small HTTP file server that serves
 * one folder on 127.0.0.1. 更新服务器的替身: 只读静态文件服务。
 * GET only; the query string is ignored; a missing file, a folder, or a path that would leave the
 * folder answers 404.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UpdateServer {
    private final HttpServer server;
    private final ExecutorService executor;

    private UpdateServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Serves root on 127.0.0.1:port; port 0 takes any free port (see getPort). */
    public static UpdateServer start(int port, File root) throws IOException {
        final File base = root.getCanonicalFile();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "update-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"GET".equals(exchange.getRequestMethod())) {
                        exchange.sendResponseHeaders(405, -1);
                        return;
                    }
                    // getPath() is already percent-decoded and has no query string
                    File file = resolve(base, exchange.getRequestURI().getPath());
                    if (file == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
        return new UpdateServer(server, executor);
    }

    /** The file for a request path, or null when it is missing, a folder, or outside base. */
    private static File resolve(File base, String path) throws IOException {
        if (path == null) {
            return null;
        }
        File file = new File(base, path).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
            return null;
        }
        return file;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [root] [port], by default target/server-data and 18765. Serves until killed. */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "target/server-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
        UpdateServer s = start(port, root);
        System.out.println("serving " + root.getCanonicalPath() + " on http://127.0.0.1:" + s.getPort() + "/");
    }
}

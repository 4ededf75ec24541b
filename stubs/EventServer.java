// Stand-in (stubs/): the event server, which lies outside this project; see README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the event server, which lies outside this project. Run it as
 * {@code java stubs/EventServer.java PORT DIR}: GET /health answers 200; a PUT to
 * /api/events/{event_slug}/photos/{file_name} stores the body as DIR/{event_slug}/{file_name};
 * anything else answers 404. Each request is printed.
 */
public final class EventServer {
  private final HttpServer server;
  private final Path dir;

  public EventServer(int port, Path dir) throws IOException {
    this.dir = dir;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String[] parts = path.split("/", -1);
    int status = 404;
    try (InputStream body = exchange.getRequestBody()) {
      if (method.equals("GET") && path.equals("/health")) {
        status = 200;
      } else if (method.equals("PUT") && parts.length == 6 && parts[1].equals("api")
          && parts[2].equals("events") && parts[4].equals("photos")
          && isName(parts[3]) && isName(parts[5])) {
        Path target = dir.resolve(parts[3]).resolve(parts[5]);
        Files.createDirectories(target.getParent());
        Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        status = 200;
      }
      body.transferTo(java.io.OutputStream.nullOutputStream());
    }
    System.out.println(method + " " + path + " -> " + status);
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private static boolean isName(String part) {
    return !part.isEmpty() && !part.equals(".") && !part.equals("..");
  }

  public static void main(String[] args) throws IOException {
    EventServer server = new EventServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("Event server on http://127.0.0.1:" + server.port() + ", storing in " + args[1]);
  }
}

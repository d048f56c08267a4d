// Stand-in for the app's tracking server, which can't be had here: it takes what TrackingApi
// sends (tracker pings, the device report, the install referrer), answers 200, and prints each
// request: method, path, parameters. Run it with: java stubs/TrackingServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

  /** Each request as printed: "METHOD /path name=value&...". */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public TrackingServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      try (InputStream in = exchange.getRequestBody()) {
        String body = new String(in.readAllBytes(), "UTF-8");
        String params = query == null ? body : body.isEmpty() ? query : query + "&" + body;
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
            + " " + URLDecoder.decode(params, "UTF-8");
        requests.add(request);
        System.out.println(request);
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    new TrackingServer(Integer.parseInt(args[0]));
  }
}

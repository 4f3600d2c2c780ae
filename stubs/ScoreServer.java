// Stand-in for the web server that held the Race applet and its score CGI:
// serves a folder's files and answers cgi/addScoreFL.cgi from memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    // car number -> (raw name -> best points)
    private final Map<String, Map<String, Integer>> best = new HashMap<>();

    // args: port, folder
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ScoreServer PORT FOLDER");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    // Starts a server on 127.0.0.1 (port 0: a free port) for the folder's files and the score CGI.
    public static HttpServer start(int port, File folder) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        ScoreServer scores = new ScoreServer();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/", e -> serveFile(e, root));
        s.createContext("/cgi/addScoreFL.cgi", scores::addScore);
        s.start();
        return s;
    }

    private static void serveFile(HttpExchange e, Path root) throws IOException {
        Path p = root.resolve(e.getRequestURI().getPath().substring(1)).normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p)) {
            send(e, 404, "not found\n".getBytes(StandardCharsets.US_ASCII), "text/plain");
        } else {
            send(e, 200, Files.readAllBytes(p), "application/octet-stream");
        }
    }

    // ?p0=SCORE_KEY&p1=points&p2=car number&p3=lang&nm=name: answers 0 or the name's place.
    private void addScore(HttpExchange e) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        int points;
        try {
            points = Integer.parseInt(q.get("p1"));
        } catch (NumberFormatException ex) {
            points = -1;
        }
        if (points < 0 || q.get("p2") == null || q.get("nm") == null) {
            send(e, 400, "bad request\n".getBytes(StandardCharsets.US_ASCII), "text/plain");
            return;
        }
        int place = add(q.get("p2"), q.get("nm"), points);
        send(e, 200, (place + "\n").getBytes(StandardCharsets.US_ASCII), "text/plain");
    }

    // 0 when below the name's best; else keeps the score and returns its place for the car.
    private synchronized int add(String car, String name, int points) {
        Map<String, Integer> names = best.computeIfAbsent(car, k -> new HashMap<>());
        Integer old = names.get(name);
        if (old != null && points < old) {
            return 0;
        }
        names.put(name, points);
        int place = 1;
        for (Map.Entry<String, Integer> n : names.entrySet()) {
            if (!n.getKey().equals(name) && n.getValue() > points) {
                place++;
            }
        }
        return place;
    }

    private static void send(HttpExchange e, int code, byte[] body, String type) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}

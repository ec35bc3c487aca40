/*
 * Stand-in for the chat server, an outside server: it speaks SessionManager's protocol (one JSON
 * object per line) on this machine. Each join gets a new session id and the options and settings
 * of a properties file; the settings are sent again when that file changes; each feedback text is
 * printed.
 *
 * Run: java stubs/ChatServer.java [stubs/server.properties]
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class ChatServer {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sessions = new AtomicInteger();
    private static volatile Properties properties;

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/server.properties");
        properties = load(file);
        ServerSocket server = new ServerSocket(
            Integer.parseInt(properties.getProperty("port")), 50, InetAddress.getLoopbackAddress());
        System.out.println("Chat server on port " + server.getLocalPort());
        new Thread(() -> watch(file)).start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties loaded = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            loaded.load(in);
        }
        return loaded;
    }

    /** Sends the settings to every client whenever the file's properties change. */
    private static void watch(Path file) {
        while (true) {
            try {
                Thread.sleep(100);
                Properties loaded = load(file);
                if (loaded.equals(properties)) continue;
                properties = loaded;
                System.out.println("Properties reloaded");
                for (PrintWriter client : clients) client.println(settings());
            } catch (Exception e) {
                System.out.println("Cannot read " + file + ": " + e);
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(
                socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            clients.add(out);
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, String> message = new HashMap<>();
                for (Matcher field = FIELD.matcher(line); field.find(); ) {
                    message.put(field.group(1), ESCAPE.matcher(field.group(2)).replaceAll(ChatServer::unescape));
                }
                if ("session:join".equals(message.get("type"))) {
                    out.println("{\"type\":\"session:joined\",\"session\":\"session_" + sessions.incrementAndGet()
                        + "\",\"options\":{\"feedback_disabled\":"
                        + Boolean.parseBoolean(properties.getProperty("feedback_disabled")) + "}}");
                    out.println(settings());
                } else if ("feedback".equals(message.get("type"))) {
                    System.out.println("Feedback: " + message.get("text"));
                }
            }
            clients.remove(out);
            System.out.println("Client left");
        } catch (IOException e) {
            System.out.println("Client lost: " + e);
        }
    }

    private static String unescape(MatchResult escape) {
        String c = escape.group(1);
        return Matcher.quoteReplacement(c.length() == 5 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
            : c.equals("n") ? "\n" : c.equals("t") ? "\t" : c.equals("r") ? "\r" : c);
    }

    private static String settings() {
        return "{\"type\":\"settings\",\"name\":" + quote(properties.getProperty("name"))
            + ",\"color\":" + quote(properties.getProperty("color")) + "}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}

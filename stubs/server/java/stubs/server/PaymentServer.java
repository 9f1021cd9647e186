// Stand-in for the payment server: a small local HTTP server that keeps what the app sends in memory
// and computes each answer from it. Not the real server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in payment server: each path maps to a handler that reads the form fields and
 * returns the Model of a success reply, or throws Failure for an error reply.
 */
public class PaymentServer {
    /** An error answer: the app's APIResult code and its text. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    interface Handler {
        Map<String, Object> handle(Map<String, String> form) throws Exception;
    }

    private static final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /** Activated devices: device id -> hash. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final AtomicInteger activationIds = new AtomicInteger();
    private final String secret;

    private PaymentServer(int port, String... accounts) throws IOException {
        for (String pair : accounts) {
            String[] p = pair.split(":", 2);
            codes.put(p[0], p[1]);
        }
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        secret = hex(b);
        handlers.put("/activate/activation", this::activate);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static PaymentServer start(int port, String... accounts) {
        try {
            return new PaymentServer(port, accounts);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        if (args.length == 0) args = new String[]{"8089", "1001:123456"};
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        start(Integer.parseInt(args[0]), accounts);
        System.out.println("Payment server stand-in on 127.0.0.1:" + args[0]);
    }

    private Map<String, Object> activate(Map<String, String> f) throws Exception {
        String account = f.get("account"), code = f.get("activationCode"), device = f.get("deviceId");
        if (account == null || code == null || !code.equals(codes.get(account)))
            throw new Failure(20, "Wrong account or activation code");
        String hash = hex(MessageDigest.getInstance("SHA-256")
                .digest((account + ":" + device + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        devices.put(String.valueOf(device), hash);
        int id = activationIds.incrementAndGet();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Hash", hash);
        m.put("Id", id);
        m.put("Company", "Merchant " + account);
        m.put("MerchantId", account);
        m.put("TId", String.format("T%07d", id));
        m.put("MId", "M" + account);
        return m;
    }

    /** Whether this device was activated and sends its hash; throws need_reactivation otherwise. */
    void checkDevice(Map<String, String> f) {
        String hash = devices.get(String.valueOf(f.get("device")));
        if (hash == null || !hash.equals(f.get("hash"))) throw new Failure(31, "Reactivation is needed");
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        Handler h = handlers.get(ex.getRequestURI().getPath());
        try {
            if (h == null) {
                status = 404;
                throw new Failure(20, "Unknown method");
            }
            Map<String, Object> model = h.handle(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reply.put("Status", "Success");
            reply.put("Model", model);
        } catch (Exception e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("Code", e instanceof Failure ? ((Failure) e).code : 20);
            err.put("Desc", e instanceof Failure ? e.getMessage() : "Server error");
            reply.put("Status", "Error");
            reply.put("Errors", err);
        }
        byte[] out = mapper.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}

// Stand-in for the payment server: a small local HTTP server that keeps what the app sends in memory
// and computes each answer from it. Not the real server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in payment server: each path maps to a handler that reads the request fields and
 * returns the Model of a success reply, or throws Failure for an error reply. Every path also
 * answers under "/external" (the API3 form) unless that form has its own handler. The merchant
 * state is kept here; payments are in {@link Payments}, readers and EMV steps in {@link Readers}.
 * All handling runs under this object's lock, so the getters see a consistent state.
 * <p>
 * Served: /activate/{activation,smsactivation,companysmsactivation}, /merchant/{register,
 * getofdregistrationstatus,applicationfeatures}, /payments/{BlockStatus,confirmcard[trial],auth[trial],
 * sign[trial],uploadsign,receipt,void,refund,refund/withCard[/emv],refundcashpayment,uploadcashpayment,
 * authemv,createreceipt4payment,PutReceipt,closeShift,PrintXReport,PrintZReport}, /Payments/PrintReceipt,
 * /history/{approved,voided,declined,refunds,chargebacks,cashpayments,cashrefunds,ZReports},
 * /view/{payment,installment,cashPayment,refund,cashrefund,chargeback}, /emv/{register,LoadConfiguration,
 * init,applist,selectApp,confirm}, /external/{history/approved,history/refunds,view/payment,payments/void,
 * payments/refund,payments/cashpayment}; pages /update/mpos.xml and /help/{rules,faq,instructions}.
 * Every call but activation, registration and the pages checks device and hash (need_reactivation, 31);
 * sign and the cash upload, which send no hash, check the device and the payment's auth code or hash.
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
        Object handle(Call c) throws Exception;
    }

    /** One request: its fields (form, query, multipart text parts or top-level JSON), its file parts, and the checked device. */
    static final class Call {
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Map<String, Object> json = Collections.emptyMap();
        Activation device;

        /** The field, or null when it is absent, empty or the text "null" (the app writes null fields so). */
        String get(String key) {
            String v = form.get(key);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        String need(String key) {
            String v = get(key);
            if (v == null) throw new Failure(43, "Not enough parameters: " + key);
            return v;
        }

        int integer(String key, int otherwise) {
            String v = get(key);
            try {
                return v == null ? otherwise : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Failure(20, "Wrong " + key + ": " + v);
            }
        }

        /** An amount in rubles, written 123.45 or 123,45; null when absent. */
        Double amount(String key) {
            String v = get(key);
            if (v == null) return null;
            try {
                return new BigDecimal(v.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } catch (NumberFormatException e) {
                throw new Failure(20, "Wrong " + key + ": " + v);
            }
        }

        /** A date sent as Unix seconds, in milliseconds; the given default when absent. */
        long time(String key, long otherwise) {
            String v = get(key);
            try {
                return v == null ? otherwise : Long.parseLong(v.trim()) * 1000;
            } catch (NumberFormatException e) {
                throw new Failure(20, "Wrong " + key + ": " + v);
            }
        }
    }

    /** A device activated on an account; later calls send its Id as "device" and its Hash. */
    public static final class Activation {
        public final int id;
        public final String account, deviceId, imei, deviceModel, androidVersion, hash, terminalId;
        public final long date = System.currentTimeMillis();
        /** Set when the device is activated again, or by {@link #revokeActivation}. */
        public boolean revoked;

        Activation(int id, String account, Call c, String hash) {
            this.id = id;
            this.account = account;
            this.deviceId = c.get("deviceId");
            this.imei = c.get("imei");
            this.deviceModel = c.get("deviceModel");
            this.androidVersion = c.get("androidVersion");
            this.hash = hash;
            this.terminalId = String.format("T%07d", id);
        }
    }

    private static final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> checked = new HashMap<>();
    private final Map<String, Supplier<String>> pages = new HashMap<>();
    /** Account -> activation code. */
    private final Map<String, String> codes = new LinkedHashMap<>();
    /** Activation id (the "device" of later calls) -> activation. */
    private final Map<String, Activation> activations = new LinkedHashMap<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> smsSent = new ArrayList<>();
    private int activationIds, recordIds = 1000;
    final String secret;
    final Payments payments;
    final Readers readers;

    private int blockStatus;
    private boolean delayedSignature;
    private int ofdStatus = 1, cashRegisterId;
    private String updateVersion = "1.0";
    private List<String> updateItems = new ArrayList<>();
    private long updateDate = System.currentTimeMillis();

    private PaymentServer(int port, String... accounts) throws IOException {
        for (String pair : accounts) {
            String[] p = pair.split(":", 2);
            codes.put(p[0], p[1]);
        }
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        secret = hex(b);
        route("/activate/activation", false, this::activate);
        route("/activate/smsactivation", false, this::smsActivate);
        route("/activate/companysmsactivation", false, this::smsActivate);
        route("/merchant/register", false, this::register);
        route("/merchant/getofdregistrationstatus", true, c -> {
            checkMerchant(c);
            return map("Status", ofdStatus, "CashRegisterId", cashRegisterId);
        });
        route("/payments/BlockStatus", true, c -> {
            checkMerchant(c);
            return map("Status", blockStatus);
        });
        route("/merchant/applicationfeatures", true, c -> {
            checkMerchant(c);
            return map("DelayedSignatureEnabled", delayedSignature);
        });
        payments = new Payments(this);
        readers = new Readers(this);
        for (String p : new ArrayList<>(routes.keySet())) {
            if (!p.startsWith("/external/")) {
                routes.putIfAbsent("/external" + p, routes.get(p));
                checked.putIfAbsent("/external" + p, checked.get(p));
            }
        }
        pages.put("/update/mpos.xml", this::updateDescriptor);
        pages.put("/help/rules", () -> page("Правила приёма карт",
                "Принимайте к оплате только карты, предъявленные их держателем.",
                "Сверьте последние четыре цифры карты с цифрами на экране и подпись покупателя с подписью на карте.",
                "Возврат делается на ту же карту, которой была оплата, и не больше суммы оплаты."));
        pages.put("/help/faq", () -> page("Вопросы и ответы",
                "Как отменить оплату? Откройте её в истории и нажмите «Отменить» в тот же день.",
                "Как вернуть часть суммы? Откройте оплату в истории, нажмите «Возврат» и укажите сумму и причину.",
                "Что делать, если оплата не подписана? Приложение предложит подписать её при следующем запуске."));
        pages.put("/help/instructions", () -> page("Инструкция",
                "1. Введите сумму и описание покупки.",
                "2. Подключите считыватель и проведите картой или вставьте её чипом.",
                "3. Сверьте последние цифры карты, дождитесь авторизации.",
                "4. Дайте покупателю расписаться и отправьте чек по SMS или e-mail."));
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

    // ---- what a test sets ----

    /** Payment blocking of every merchant: 0 none, 1 card payments, 2 all payments. */
    public synchronized void setBlockStatus(int status) {
        blockStatus = status;
    }

    public synchronized void setDelayedSignatureEnabled(boolean enabled) {
        delayedSignature = enabled;
    }

    /** OFD registration status (-1 undefined, 1 not registered, 2 registered, 3 not required) and the cash register id. */
    public synchronized void setOfdStatus(int status, int cashRegisterId) {
        ofdStatus = status;
        this.cashRegisterId = cashRegisterId;
    }

    /** The build the update descriptor offers (the app's own version is 1.0), dated now, with its list of changes. */
    public synchronized void setUpdateVersion(String version, String... items) {
        updateVersion = version;
        updateItems = new ArrayList<>(Arrays.asList(items));
        updateDate = System.currentTimeMillis();
    }

    /** The applications the next chip cards offer (an empty list: the reader picks the card's only one itself). */
    public synchronized void setEmvApplications(String... names) {
        readers.applications = new ArrayList<>(Arrays.asList(names));
    }

    /** The answer of /emv/confirm ("sign", "receipt" or "declined"); null derives it from the card's answer and the amount. */
    public synchronized void setEmvDecision(String decision) {
        readers.decision = decision;
    }

    /** Revokes an activation (by the Id the app sends as "device"): its calls then get need_reactivation. */
    public synchronized void revokeActivation(String id) {
        Activation a = activations.get(id);
        if (a != null) a.revoked = true;
    }

    /** A chargeback claimed by the bank on a card payment; returns the chargeback id. */
    public synchronized String addChargeback(String paymentId, double amount, String reason) {
        return payments.chargeback(paymentId, amount, reason).id;
    }

    // ---- what a test checks ----

    public synchronized List<Activation> activations() {
        return new ArrayList<>(activations.values());
    }

    /** New merchants registered: Account, ActivationCode (sent to them), Email, Phone, ClientId. */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    /** Activation codes sent by SMS: Account, Phone, Code. */
    public synchronized List<Map<String, String>> smsSent() {
        return new ArrayList<>(smsSent);
    }

    /** Every payment recorded (card, demo and cash), in the order made. */
    public synchronized List<Payments.Payment> payments() {
        return new ArrayList<>(payments.payments.values());
    }

    /** Every refund and chargeback recorded, in the order made. */
    public synchronized List<Payments.Refund> refunds() {
        return new ArrayList<>(payments.refunds.values());
    }

    /** Readers registered, by serial number. */
    public synchronized Map<String, Readers.Reader> readers() {
        return new LinkedHashMap<>(readers.readers);
    }

    // ---- merchant, activation and registration ----

    void route(String path, boolean checkDevice, Handler h) {
        routes.put(path.toLowerCase(), h);
        checked.put(path.toLowerCase(), checkDevice);
    }

    String nextId() {
        return String.valueOf(++recordIds);
    }

    int blockStatus() {
        return blockStatus;
    }

    int ofdStatus() {
        return ofdStatus;
    }

    int cashRegisterId() {
        return cashRegisterId;
    }

    String company(String account) {
        return "Merchant " + account;
    }

    private Object activate(Call c) throws Exception {
        String account = c.get("account"), code = c.get("activationCode"), device = c.get("deviceId");
        if (account == null || code == null || !code.equals(codes.get(account)))
            throw new Failure(20, "Wrong account or activation code");
        if (device == null) throw new Failure(43, "Not enough parameters: deviceId");
        for (Activation a : activations.values())
            if (a.account.equals(account) && device.equals(a.deviceId)) a.revoked = true;
        int id = ++activationIds;
        Activation a = new Activation(id, account, c, sha(account, device, String.valueOf(id), secret));
        activations.put(String.valueOf(id), a);
        return map("Hash", a.hash, "Id", id, "Company", company(account), "MerchantId", account,
                "TId", a.terminalId, "MId", "M" + account);
    }

    private Object smsActivate(Call c) {
        String account = c.need("account"), phone = phone(c.need("phone"));
        if (!codes.containsKey(account)) throw new Failure(20, "Wrong account");
        smsSent.add(strings("Account", account, "Phone", phone, "Code", codes.get(account)));
        return map("Account", account, "Phone", phone);
    }

    private Object register(Call c) {
        String email = email(c.need("email")), phone = phone(c.need("phone")), password = c.need("password");
        if (password.length() < 6) throw new Failure(20, "The password must have at least 6 characters");
        for (Map<String, String> r : registrations)
            if (r.get("Email").equalsIgnoreCase(email)) throw new Failure(20, "This e-mail is already registered");
        int account = 1000;
        for (String a : codes.keySet())
            if (a.matches("\\d{1,9}")) account = Math.max(account, Integer.parseInt(a));
        String number = String.valueOf(account + 1);
        String code = String.valueOf(100000 + Long.parseLong(sha(email, secret).substring(0, 8), 16) % 900000);
        codes.put(number, code);
        registrations.add(strings("Account", number, "ActivationCode", code, "Email", email, "Phone", phone,
                "ClientId", String.valueOf(c.get("clientId"))));
        return map("Account", number, "Email", email, "Phone", phone);
    }

    /** Whether the call's device is activated and sends its hash; throws need_reactivation otherwise. */
    Activation checkDevice(Call c) {
        Activation a = active(first(c.get("device"), c.get("Device")));
        String hash = first(c.get("hash"), c.get("deviceHash"), c.get("Hash"));
        if (!a.hash.equals(hash)) throw new Failure(31, "Reactivation is needed");
        return a;
    }

    /** The activation of this device id if it is not revoked; throws need_reactivation otherwise. */
    Activation active(String device) {
        Activation a = device == null ? null : activations.get(device);
        if (a == null || a.revoked) throw new Failure(31, "Reactivation is needed");
        return a;
    }

    private void checkMerchant(Call c) {
        String m = first(c.get("merchantId"), c.get("merchantID"));
        if (m != null && !m.equals(c.device.account)) throw new Failure(20, "Unknown merchant " + m);
    }

    static String email(String v) {
        if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(20, "Wrong e-mail: " + v);
        return v;
    }

    static String phone(String v) {
        String digits = v.replaceAll("[\\s()+-]", "");
        if (!digits.matches("\\d{10,12}")) throw new Failure(20, "Wrong phone number: " + v);
        return digits;
    }

    // ---- update and help ----

    private String updateDescriptor() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app name=\"mpos\">\n");
        s.append(" <build version=\"").append(xml(updateVersion)).append("\" date=\"")
                .append(new SimpleDateFormat("dd.MM.yyyy").format(new Date(updateDate)))
                .append("\" title=\"mPOS ").append(xml(updateVersion)).append("\" description=\"")
                .append(xml(updateItems.isEmpty() ? "mPOS " + updateVersion : String.join("; ", updateItems))).append("\">\n");
        for (String item : updateItems)
            s.append("  <item title=\"").append(xml(item)).append("\" description=\"").append(xml(item)).append("\"/>\n");
        return s.append(" </build>\n</app>\n").toString();
    }

    private static String page(String title, String... paragraphs) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>\n");
        for (String p : paragraphs) s.append("<p>").append(p).append("</p>\n");
        return s.append("</body></html>\n").toString();
    }

    private static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---- transport ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase();
        byte[] out;
        String type;
        int status = 200;
        synchronized (this) {
            Supplier<String> page = pages.get(path);
            if (page != null) {
                out = page.get().getBytes(StandardCharsets.UTF_8);
                type = path.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
            } else {
                Map<String, Object> reply = new LinkedHashMap<>();
                Handler h = routes.get(path);
                try {
                    if (h == null) {
                        status = 404;
                        throw new Failure(20, "Unknown method " + ex.getRequestURI().getPath());
                    }
                    Call c = read(ex);
                    if (checked.get(path)) c.device = checkDevice(c);
                    Object model = h.handle(c);
                    reply.put("Status", "Success");
                    reply.put("Model", model);
                } catch (Exception e) {
                    if (!(e instanceof Failure)) e.printStackTrace();
                    reply.put("Status", "Error");
                    reply.put("Errors", map("Code", e instanceof Failure ? ((Failure) e).code : 20,
                            "Desc", e instanceof Failure ? e.getMessage() : "Server error"));
                }
                out = mapper.writeValueAsBytes(reply);
                type = "application/json; charset=utf-8";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private static Call read(HttpExchange ex) throws IOException {
        Call c = new Call();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (ex.getRequestURI().getRawQuery() != null) parse(ex.getRequestURI().getRawQuery(), c.form);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (type.startsWith("multipart/") && boundary.find()) {
            multipart(body, boundary.group(1), c);
        } else if (type.contains("json")) {
            c.json = mapper.readValue(body, Map.class);
            for (Map.Entry<String, Object> e : c.json.entrySet())
                if (e.getValue() != null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List))
                    c.form.put(e.getKey(), String.valueOf(e.getValue()));
        } else {
            parse(new String(body, StandardCharsets.UTF_8), c.form);
        }
        return c;
    }

    /** Form fields; a value that is not URL-encoded (a raw card track "%B4...", text with a bare "%") is kept as sent. */
    static Map<String, String> parse(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) form.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String decode(String raw) {
        if (raw.matches("(?s)%[Bb]\\d.*")) return raw;
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /** multipart/form-data parts: text parts become fields, parts with a file name become files. */
    private static void multipart(byte[] body, String boundary, Call c) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name.find()) {
                if (headers.toLowerCase().contains("filename=")) c.files.put(name.group(1), content);
                else c.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- small helpers ----

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, String> strings(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SafeVarargs
    static <T> T first(T... values) {
        for (T v : values) if (v != null) return v;
        return null;
    }

    static String sha(String... parts) {
        return sha(String.join(":", parts).getBytes(StandardCharsets.UTF_8));
    }

    static String sha(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}

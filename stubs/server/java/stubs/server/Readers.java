// Stand-in for the payment server (part of PaymentServer): DRD50 reader registration and
// configuration, and the EMV chip steps, computed from what the reader and the app sent. Not the
// real server.
package stubs.server;

import stubs.server.PaymentServer.Activation;
import stubs.server.PaymentServer.Call;
import stubs.server.PaymentServer.Failure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.PaymentServer.first;
import static stubs.server.PaymentServer.map;
import static stubs.server.PaymentServer.sha;

/** Registered readers and the EMV transactions in progress. */
public final class Readers {
    /** Above this amount (rubles) a chip payment needs the buyer's signature; up to it a receipt is enough. */
    static final double CVM_LIMIT = 1000;

    /** A DRD50 reader registered by a merchant's device. */
    public static final class Reader {
        public final String serialNumber, reader, account, aesEmvKeyVersion, aesKekKeyVersion, aesMsKeyVersion, rsaKeyVersion, encryptedAesKey;
        /** The configuration chunks sent to it; null until it is configured. */
        public List<String> chunks;

        Reader(Call c) {
            serialNumber = c.need("serialNumber");
            reader = c.get("reader");
            account = c.device.account;
            aesEmvKeyVersion = c.get("aesEmvKeyVersion");
            aesKekKeyVersion = c.get("aesKekKeyVersion");
            aesMsKeyVersion = c.get("aesMsKeyVersion");
            rsaKeyVersion = c.get("rsaKeyVersion");
            encryptedAesKey = c.need("encryptedAesKey");
        }
    }

    /** An EMV transaction of a device, from /emv/init to /payments/authemv. */
    private static final class Session {
        String serialNumber, description, response;
        double amount;
        int transactionNumber;
        List<String> applications = new ArrayList<>();
        String application;
    }

    private final PaymentServer server;
    final Map<String, Reader> readers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    List<String> applications = new ArrayList<>();
    String decision;

    Readers(PaymentServer server) {
        this.server = server;
        server.route("/emv/register", true, this::register);
        server.route("/emv/LoadConfiguration", true, this::configure);
        server.route("/emv/init", true, this::init);
        server.route("/emv/applist", true, this::appList);
        server.route("/emv/selectApp", true, this::selectApp);
        server.route("/payments/authemv", true, this::authEmv);
        server.route("/emv/confirm", true, this::confirm);
    }

    private Object register(Call c) {
        Reader r = new Reader(c);
        if (r.aesMsKeyVersion == null || r.rsaKeyVersion == null) throw new Failure(20, "Reader is not identified");
        readers.put(r.serialNumber, r);
        String key = sha(r.serialNumber, r.encryptedAesKey, r.aesMsKeyVersion, String.valueOf(r.aesKekKeyVersion), server.secret);
        return map("EmsrAesKeyData", (r.aesMsKeyVersion + key).toUpperCase(),
                "ResetConfigMessage", ("DF01" + tlvLength(r.serialNumber) + hex(r.serialNumber) + "DF02" + "01" + "01").toUpperCase());
    }

    /** The terminal configuration of the merchant for this reader, as TLV hex cut in chunks of 64 characters. */
    private Object configure(Call c) {
        Reader r = reader(c.get("reader"));
        if (r == null || !r.account.equals(c.device.account)) throw new Failure(53, "Reader is not initialized");
        if (!String.valueOf(r.rsaKeyVersion).equals(c.get("rsaKeyVersion")) || !String.valueOf(r.aesEmvKeyVersion).equals(c.get("aesEmvKeyVersion")))
            throw new Failure(51, "Reader configuration failed: key versions differ from the registered ones");
        String config = "9F1A020643" + "5F2A020643" + "9F3501" + "22" + "9F3303" + "E0F8C8"
                + "9F1C08" + hex(c.device.terminalId) + "9F16" + tlvLength("M" + r.account) + hex("M" + r.account)
                + "9F4E" + tlvLength(server.company(r.account)) + hex(server.company(r.account))
                + "DF03" + tlvLength(r.rsaKeyVersion) + hex(r.rsaKeyVersion) + "DF04" + tlvLength(r.aesEmvKeyVersion) + hex(r.aesEmvKeyVersion)
                + "DF05" + "06" + String.format("%012d", Math.round(CVM_LIMIT * 100));
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < config.length(); i += 64) chunks.add(config.substring(i, Math.min(config.length(), i + 64)).toUpperCase());
        r.chunks = chunks;
        return map("Chunks", chunks);
    }

    /** Throws reader_not_init unless this reader (by serial number or name) is registered to the merchant. */
    void check(String serialNumber, Activation device) {
        Reader r = reader(serialNumber);
        if (r == null || !r.account.equals(device.account)) throw new Failure(53, "Reader is not initialized");
    }

    private Reader reader(String serialOrName) {
        if (serialOrName == null) return null;
        for (Reader r : readers.values()) if (serialOrName.equals(r.serialNumber) || serialOrName.equals(r.reader)) return r;
        return null;
    }

    // ---- EMV ----

    /** Starts an EMV transaction and answers the reader's first command; with "response", answers the next command. */
    private Object init(Call c) {
        if (c.get("response") != null) return ("00B2010C" + sha(c.get("response"), server.secret).substring(0, 8)).toUpperCase();
        Session s = new Session();
        s.serialNumber = c.need("serialNumber");
        check(s.serialNumber, c.device);
        s.amount = c.amount("amount") == null ? 0 : c.amount("amount");
        s.description = c.get("description");
        s.transactionNumber = c.integer("transactionNumber", 0);
        sessions.put(String.valueOf(c.device.id), s);
        String data = "9F02" + "06" + String.format("%012d", Math.round(s.amount * 100)) + "9F41" + "04" + String.format("%08d", s.transactionNumber)
                + "9A03" + new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date(c.time("dateTime", System.currentTimeMillis())));
        return ("80A80000" + String.format("%02X", data.length() / 2) + data).toUpperCase();
    }

    private Object appList(Call c) {
        Session s = session(c);
        s.response = c.get("response");
        s.applications = new ArrayList<>(applications);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < s.applications.size(); i++) list.add(map("Index", i + 1, "Name", s.applications.get(i)));
        return list;
    }

    private Object selectApp(Call c) {
        Session s = session(c);
        int index = c.integer("appIndex", 0);
        if (index < 1 || index > s.applications.size()) throw new Failure(20, "No card application " + index);
        s.application = s.applications.get(index - 1);
        String aid = aid(s.application);
        return ("00A40400" + String.format("%02X", aid.length() / 2) + aid).toUpperCase();
    }

    /** Authorises the chip payment of the transaction started by /emv/init; the card is read from the chip data. */
    private Object authEmv(Call c) {
        Session s = session(c);
        Payments.Card card = first(Payments.Card.read(c.get("emvData")), Payments.Card.read(s.response));
        if (card == null) throw new Failure(20, "The card can not be read");
        Double amount = c.amount("amount");
        if (amount == null || Math.round(amount * 100) != Math.round(s.amount * 100))
            throw new Failure(20, "The amount differs from the one the EMV transaction started with");
        Payments.Payment p = server.payments.authorize(c, card, false, first(c.get("reader"), s.serialNumber));
        sessions.remove(String.valueOf(c.device.id));
        p.emvApp = first(s.application, card.brand());
        p.emvAid = aid(p.emvApp);
        p.emv = ("910A" + sha(p.id, p.authCode, server.secret).substring(0, 16) + "3030" + "8A023030").toUpperCase();
        return map("Id", p.id, "AuthCode", p.authCode, "Emv", p.emv);
    }

    /**
     * The card's confirmation of the issuer's answer: "declined" unless the card echoes the data it was
     * sent (or the test set a decision); otherwise "sign" above the CVM limit and "receipt" up to it.
     */
    private Object confirm(Call c) {
        Payments.Payment p = server.payments.find(c, c.need("payment"));
        if (p.cash || p.status != Payments.AUTHED) throw new Failure(63, "Wrong payment status");
        String d = decision != null ? decision : !String.valueOf(p.emv).equalsIgnoreCase(c.get("emvData")) ? "declined"
                : p.amount > CVM_LIMIT ? "sign" : "receipt";
        if (d.equals("declined")) {
            p.status = Payments.REJECTED;
            p.reason = "Declined by the card";
        } else if (d.equals("receipt")) {
            p.signNeeded = false;
            p.status = Payments.COMPLETED;
        }
        return d;
    }

    private Session session(Call c) {
        Session s = sessions.get(String.valueOf(c.device.id));
        if (s == null) throw new Failure(20, "No EMV transaction was started");
        return s;
    }

    /** The application id: the brand's for a known brand, else computed from the name. */
    private static String aid(String name) {
        String n = name.toUpperCase();
        return n.contains("MIR") || n.contains("МИР") ? "A0000006581010" : n.contains("MAESTRO") ? "A0000000043060"
                : n.contains("MASTER") ? "A0000000041010" : n.contains("VISA") ? "A0000000031010"
                : "A000000" + sha(name).substring(0, 7).toUpperCase();
    }

    private static String hex(String s) {
        return PaymentServer.hex(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    private static String tlvLength(String s) {
        return String.format("%02X", String.valueOf(s).getBytes(StandardCharsets.UTF_8).length);
    }
}

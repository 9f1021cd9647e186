// Stand-in for the payment server (part of PaymentServer): the payments it was sent, their
// signatures, receipts, voids and refunds, and every answer computed from them. Not the real server.
package stubs.server;

import stubs.server.PaymentServer.Activation;
import stubs.server.PaymentServer.Call;
import stubs.server.PaymentServer.Failure;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.PaymentServer.map;
import static stubs.server.PaymentServer.first;
import static stubs.server.PaymentServer.sha;

/** The payment store of the stand-in server and its endpoints. */
public final class Payments {
    /** PaymentStatus values, as the app's PaymentStatusApi3 numbers them. */
    public static final int AUTHED = 1, VOIDED = 2, COMPLETED = 3, REJECTED = 4, REFUNDED = 5;
    private static final String[] STATUS = {"Создан", "Авторизован", "Отменен", "Проведен", "Отклонен", "Возвращен"};
    /** The card type codes sent as CardType (0 unknown), and their names. */
    public static final String[] BRANDS = {"Unknown", "Visa", "MasterCard", "Mir", "Maestro", "American Express", "JCB"};
    /** The merchant's fee on each payment. */
    static final double FEE_RATE = 0.0275;

    /** A card as read from a magnetic track or chip data. */
    public static final class Card {
        private static final Pattern TRACK1 = Pattern.compile("[Bb](\\d{12,19})\\^[^^]*\\^(\\d{4})(\\d{3})?");
        private static final Pattern TRACK2 = Pattern.compile("(\\d{12,19})=(\\d{4})(\\d{3})?");
        private static final Pattern TLV = Pattern.compile("(?i)(5A|57)([0-9A-F]{2})");
        private static final Pattern PAN = Pattern.compile("(?<!\\d)(\\d{13,19})(?!\\d)");
        public final String pan, serviceCode;
        public final int type;

        private Card(String pan, String serviceCode) {
            this.pan = pan;
            this.serviceCode = serviceCode;
            int p2 = Integer.parseInt(pan.substring(0, 2)), p4 = Integer.parseInt(pan.substring(0, 4));
            type = p4 >= 2200 && p4 <= 2204 ? 3 : pan.startsWith("4") ? 1
                    : p2 >= 51 && p2 <= 55 || p4 >= 2221 && p4 <= 2720 ? 2
                    : p2 == 34 || p2 == 37 ? 5 : p2 == 35 ? 6 : p2 == 50 || p2 >= 56 && p2 <= 69 ? 4 : 0;
        }

        /**
         * The card in a track 1 ("%B<PAN>^NAME^YYMM<service code>..."), in a track 2 (";<PAN>=YYMM..."),
         * in EMV TLV chip data (tag 57, the track 2 equivalent, or tag 5A, the PAN) or a bare PAN; null if none.
         */
        static Card read(String data) {
            if (data == null) return null;
            Matcher m = TRACK1.matcher(data);
            if (m.find()) return new Card(m.group(1), m.group(3));
            m = TRACK2.matcher(data);
            if (m.find()) return new Card(m.group(1), m.group(3));
            for (Matcher t = TLV.matcher(data); t.find(); ) {
                int end = Math.min(data.length(), t.end() + 2 * Integer.parseInt(t.group(2), 16));
                String[] value = data.substring(t.end(), end).toUpperCase().replaceAll("F+$", "").split("D", 2);
                if (value[0].matches("\\d{12,19}"))
                    return new Card(value[0], value.length > 1 && value[1].length() >= 7 ? value[1].substring(4, 7) : null);
            }
            m = PAN.matcher(data);
            return m.find() ? new Card(m.group(1), null) : null;
        }

        public String last4() {
            return pan.substring(pan.length() - 4);
        }

        public String masked() {
            return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + last4();
        }

        public String brand() {
            return BRANDS[type];
        }

        /** A chip card (service code 2xx or 6xx) must be inserted by its chip where the reader has one. */
        boolean chip() {
            return serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"));
        }

        boolean luhn() {
            int sum = 0;
            for (int i = 0; i < pan.length(); i++) {
                int d = pan.charAt(pan.length() - 1 - i) - '0';
                sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
            }
            return sum % 10 == 0;
        }
    }

    /** A payment: card (magnetic or chip), demo (test) or cash. */
    public static final class Payment {
        public final String id, account, device, authCode, rrn, description;
        public final double amount;
        public final long date;
        public final boolean test, cash;
        /** Null for cash. */
        public final Card card;
        public final Integer vat;
        public final int readerType;
        public final String reader, offlineNum;
        public int status;
        /** Why it was declined. */
        public String reason;
        /** Whether the payment still needs the buyer's signature (a chip card may not). */
        public boolean signNeeded;
        /** The signature, a GIF. */
        public byte[] signature;
        public Long voidDate;
        /** The EMV application and the issuer data sent to the card. */
        public String emvApp, emvAid, emv;
        /** Receipts sent: {contactType, contactValue}. */
        public final List<String[]> receipts = new ArrayList<>();
        public final List<Refund> refunds = new ArrayList<>();

        Payment(String id, Activation a, Call c, Card card, double amount, boolean test, String reader, String offlineNum, long date) {
            this.id = id;
            this.account = a.account;
            this.device = String.valueOf(a.id);
            this.card = card;
            this.amount = amount;
            this.test = test;
            this.cash = card == null;
            this.description = c.get("description");
            this.vat = c.get("valueAddedTaxRate") == null ? null : c.integer("valueAddedTaxRate", 0);
            this.readerType = c.integer("readerType", -1);
            this.reader = reader;
            this.offlineNum = offlineNum;
            this.date = date;
            this.authCode = sha(id, account, String.valueOf(amount)).substring(0, 6).toUpperCase();
            this.rrn = new SimpleDateFormat("yDDDHH").format(new Date(date)).substring(3) + String.format("%06d", Long.parseLong(id) % 1000000);
            this.status = card == null ? COMPLETED : AUTHED;
            this.signNeeded = card != null;
        }

        public double refunded() {
            double sum = 0;
            for (Refund r : refunds) if (!r.chargeback) sum += r.amount;
            return Math.round(sum * 100) / 100.0;
        }

        /** Approved but not yet signed (or not yet confirmed by the chip card). */
        public boolean alert() {
            return !cash && status == AUTHED && signNeeded && signature == null;
        }
    }

    /** A refund (card or cash) or a chargeback. */
    public static final class Refund {
        public final String id, reason;
        public final Payment payment;
        public final double amount;
        public final long date = System.currentTimeMillis();
        public final boolean chargeback;

        Refund(String id, Payment payment, double amount, String reason, boolean chargeback) {
            this.id = id;
            this.payment = payment;
            this.amount = amount;
            this.reason = reason;
            this.chargeback = chargeback;
        }
    }

    private final PaymentServer server;
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, Refund> refunds = new LinkedHashMap<>();
    private final List<Map<String, Object>> putReceipts = new ArrayList<>();
    /** Per account: the number and start of the open shift, and the closed shifts. */
    private final Map<String, long[]> shifts = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> closedShifts = new LinkedHashMap<>();

    Payments(PaymentServer server) {
        this.server = server;
        server.route("/payments/confirmcard", true, c -> confirmCard(c));
        server.route("/payments/confirmcardtrial", true, c -> confirmCard(c));
        server.route("/payments/auth", true, c -> auth(c, false));
        server.route("/payments/authtrial", true, c -> auth(c, true));
        server.route("/payments/sign", false, c -> sign(c, false, false));
        server.route("/payments/signtrial", false, c -> sign(c, true, false));
        server.route("/payments/uploadsign", false, c -> sign(c, false, true));
        server.route("/payments/receipt", true, this::receipt);
        server.route("/payments/void", true, c -> voidPayment(c, find(c, c.need("payment"))));
        server.route("/external/payments/void", true, c -> voidPayment(c, findApi3(c)));
        server.route("/payments/refund", true, c -> refundModel(refund(c, find(c, c.need("payment")), false), false));
        server.route("/payments/refundcashpayment", true, c -> refundModel(refund(c, find(c, c.need("payment")), true), false));
        server.route("/payments/refund/withCard", true, c -> refundModel(refund(c, find(c, c.need("payment")), false), false));
        server.route("/payments/refund/withCard/emv", true, c -> {
            Refund r = refund(c, find(c, c.need("payment")), false);
            return map("EmvData", "8A023030" + "9F36" + "02" + sha(r.id, server.secret).substring(0, 4).toUpperCase());
        });
        server.route("/external/payments/refund", true, c -> refundModel(refund(c, findApi3(c), false), true));
        server.route("/payments/uploadcashpayment", false, this::uploadCash);
        server.route("/external/payments/cashpayment", true, c -> {
            Payment p = add(new Payment(server.nextId(), c.device, c, null, positive(c.amount("amount")), false, null, null, System.currentTimeMillis()));
            return map("Id", p.id, "AuthCode", p.authCode);
        });
        history("approved", p -> !p.cash && (p.status == AUTHED || p.status == COMPLETED || p.status == REFUNDED), null);
        history("voided", p -> !p.cash && p.status == VOIDED, null);
        history("declined", p -> !p.cash && p.status == REJECTED, null);
        history("cashpayments", p -> p.cash, null);
        history("refunds", null, r -> !r.chargeback && !r.payment.cash);
        history("cashrefunds", null, r -> r.payment.cash);
        history("chargebacks", null, r -> r.chargeback);
        server.route("/external/history/approved", true, c -> {
            List<Object> rows = new ArrayList<>();
            for (Payment p : between(c, p -> !p.cash && p.status != REJECTED && p.status != VOIDED))
                rows.add(map("Id", Integer.valueOf(p.id), "PaymentStatus", p.status, "Description", p.description,
                        "MaskedCardNumber", p.card.masked(), "DateTimeU", p.date / 1000, "Amount", p.amount, "Alert", p.alert()));
            return rows;
        });
        server.route("/external/history/refunds", true, c -> {
            List<Object> rows = new ArrayList<>();
            for (Refund r : refundsBetween(c, r -> !r.chargeback && !r.payment.cash))
                rows.add(map("Id", Integer.valueOf(r.id), "PaymentStatus", r.payment.status, "Description", r.payment.description,
                        "MaskedCardNumber", r.payment.card.masked(), "DateTimeU", r.date / 1000, "Amount", r.amount, "Alert", false));
            return rows;
        });
        server.route("/view/payment", true, c -> detail(find(c, c.need("payment")), false));
        server.route("/view/installment", true, c -> detail(find(c, c.need("payment")), false));
        server.route("/view/cashPayment", true, c -> detail(find(c, c.need("payment")), true));
        server.route("/view/refund", true, c -> refundDetail(c, r -> !r.chargeback && !r.payment.cash));
        server.route("/view/cashrefund", true, c -> refundDetail(c, r -> r.payment.cash));
        server.route("/view/chargeback", true, c -> refundDetail(c, r -> r.chargeback));
        server.route("/external/view/payment", true, c -> detailApi3(find(c, c.need("payment"))));
        server.route("/Payments/PrintReceipt", true, c -> receipt4Print(c, c.need("payment"), c.integer("type", 1), null));
        server.route("/payments/createreceipt4payment", true, c -> receipt4Print(c, c.need("Payment"), c.integer("Type", 1), c.json.get("Items")));
        server.route("/payments/PutReceipt", true, c -> {
            putReceipts.add(c.json);
            return map("Count", putReceipts.size());
        });
        server.route("/payments/PrintXReport", true, c -> report(c, false));
        server.route("/payments/closeShift", true, c -> report(c, true));
        server.route("/payments/PrintZReport", true, c -> {
            long at = c.time("dateTime", System.currentTimeMillis()) / 1000;
            for (Map<String, Object> s : closedShifts.getOrDefault(c.device.account, new ArrayList<>()))
                if ((Long) s.get("StartDateTimeU") <= at && at <= (Long) s.get("EndDateTimeU")) return s;
            throw new Failure(20, "No closed shift at this time");
        });
        server.route("/history/ZReports", true, c -> new ArrayList<>(closedShifts.getOrDefault(c.device.account, new ArrayList<>())));
    }

    // ---- the card chain ----

    private Object confirmCard(Call c) {
        Card card = card(c.need("track"));
        if (c.integer("readerType", 0) == 2) server.readers.check(c.get("serialNumber"), c.device);
        return map("CardType", card.type, "LastFourDigits", card.last4());
    }

    private Object auth(Call c, boolean test) {
        Card card = card(c.need("track"));
        String reader = c.get("reader");
        if (c.integer("readerType", 0) == 2) {
            server.readers.check(reader, c.device);
            if (card.chip()) throw new Failure(54, "Insert the card by its chip");
        }
        Payment p = authorize(c, card, test, reader);
        Map<String, Object> m = map("Id", p.id, "AuthCode", p.authCode);
        m.putAll(receipt4Print(p, null, 1, null));
        return m;
    }

    /** Records a card payment: declined (and refused) for an invalid card number, refused while card payments are blocked. */
    Payment authorize(Call c, Card card, boolean test, String reader) {
        double amount = positive(c.amount("amount"));
        if (!test && server.blockStatus() != 0) throw new Failure(65, "Merchant payments are locked");
        Payment p = add(new Payment(server.nextId(), c.device, c, card, amount, test, reader, null, System.currentTimeMillis()));
        if (!card.luhn()) {
            p.status = REJECTED;
            p.reason = "Wrong card number";
            throw new Failure(20, p.reason);
        }
        return p;
    }

    private Object sign(Call c, boolean test, boolean upload) {
        Activation a = server.active(c.get("device"));
        Payment p = payments.get(c.need("Payment"));
        if (p == null || !p.account.equals(a.account) || p.test != test) throw new Failure(20, "Payment not found");
        byte[] gif = c.files.get("Sign");
        if (!p.authCode.equals(c.get("AuthCode"))) throw new Failure(20, "Wrong auth code");
        if (gif == null || !new String(gif, 0, Math.min(4, gif.length), StandardCharsets.ISO_8859_1).equals("GIF8"))
            throw new Failure(20, "The signature is not a GIF image");
        if (upload) {
            byte[] hash = a.hash.getBytes(StandardCharsets.UTF_8), code = p.authCode.getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[hash.length + code.length + gif.length];
            System.arraycopy(hash, 0, all, 0, hash.length);
            System.arraycopy(code, 0, all, hash.length, code.length);
            System.arraycopy(gif, 0, all, hash.length + code.length, gif.length);
            if (!sha(all).equals(c.get("Hash"))) throw new Failure(20, "The signature hash does not match");
        }
        if (p.status != AUTHED && p.status != COMPLETED && p.status != REFUNDED) throw new Failure(63, "Wrong payment status");
        p.signature = gif;
        if (p.status == AUTHED) p.status = COMPLETED;
        return map("Id", p.id);
    }

    private Object receipt(Call c) {
        Payment p = find(c, c.need("payment"));
        String type = c.need("contactType").toUpperCase(), value = c.need("contactValue");
        if (p.status == REJECTED) throw new Failure(63, "Wrong payment status");
        if (type.equals("SMS")) value = PaymentServer.phone(value);
        else if (type.equals("EMAIL")) PaymentServer.email(value);
        else throw new Failure(20, "Wrong contact type: " + type);
        p.receipts.add(new String[]{type, value});
        return map("Id", p.id, "ContactType", type, "ContactValue", value, "Sent", p.receipts.size());
    }

    // ---- voids and refunds ----

    private Object voidPayment(Call c, Payment p) {
        if (p.cash || p.test || p.status != AUTHED && p.status != COMPLETED || !p.refunds.isEmpty())
            throw new Failure(63, "Wrong payment status");
        Double amount = c.amount("amount");
        if (amount != null && amount != p.amount) throw new Failure(20, "The amount does not match the payment");
        p.status = VOIDED;
        p.voidDate = System.currentTimeMillis();
        return map("Id", p.id, "Status", STATUS[p.status]);
    }

    /** A refund of the payment: the amount asked (all that remains when none is given), at most what remains. */
    private Refund refund(Call c, Payment p, boolean cash) {
        if (p.cash != cash || p.test || p.status != AUTHED && p.status != COMPLETED && p.status != REFUNDED)
            throw new Failure(63, "Wrong payment status");
        Card card = Card.read(first(c.get("track"), c.get("emvData")));
        if (card != null && !card.pan.equals(p.card.pan)) throw new Failure(20, "The card does not match the payment");
        double remaining = Math.round((p.amount - p.refunded()) * 100) / 100.0;
        Double asked = c.amount("amount");
        double amount = asked == null || asked == 0 ? remaining : asked;
        if (amount <= 0 || amount > remaining) throw new Failure(64, "Refund can not be made: " + remaining + " remains of the payment");
        Refund r = new Refund(server.nextId(), p, amount, c.get("reason"), false);
        refunds.put(r.id, r);
        p.refunds.add(r);
        if (amount == remaining) p.status = REFUNDED;
        return r;
    }

    Refund chargeback(String paymentId, double amount, String reason) {
        Payment p = payments.get(paymentId);
        if (p == null || p.cash) throw new IllegalArgumentException("No card payment " + paymentId);
        Refund r = new Refund(server.nextId(), p, amount, reason, true);
        refunds.put(r.id, r);
        p.refunds.add(r);
        return r;
    }

    private Object uploadCash(Call c) {
        Activation a = server.active(c.get("device"));
        String offline = c.get("offlineNum"), deviceDate = c.get("deviceDateTime");
        String expected = sha((a.id + a.hash + first(c.form.get("amount"), "") + c.get("description")
                + first(c.get("lat"), "") + first(c.get("lng"), "") + first(deviceDate, "") + first(deviceDate, "")
                + first(offline, "") + first(c.get("valueAddedTaxRate"), "")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(c.get("hash"))) throw new Failure(31, "Reactivation is needed");
        if (server.blockStatus() == 2) throw new Failure(65, "Merchant payments are locked");
        for (Payment p : payments.values())
            if (offline != null && offline.equals(p.offlineNum) && p.device.equals(String.valueOf(a.id)))
                return map("Id", p.id, "AuthCode", p.authCode);
        Payment p = add(new Payment(server.nextId(), a, c, null, positive(c.amount("amount")), false, null, offline,
                c.time("deviceDateTime", System.currentTimeMillis())));
        return map("Id", p.id, "AuthCode", p.authCode);
    }

    // ---- history and details ----

    private void history(String name, Predicate<Payment> payments, Predicate<Refund> refunds) {
        server.route("/history/" + name, true, c -> {
            int status = c.integer("status", -1);
            List<Object> rows = new ArrayList<>();
            if (payments != null) {
                for (Payment p : between(c, payments))
                    if (status <= 0 || p.status == status) rows.add(row(p));
            } else {
                for (Refund r : refundsBetween(c, refunds)) rows.add(refundModel(r, false));
            }
            return rows;
        });
    }

    /** The merchant's real (not demo) payments matching, made from "from" to "till", newest first. */
    private List<Payment> between(Call c, Predicate<Payment> which) {
        long from = c.time("from", 0), till = c.time("till", Long.MAX_VALUE / 2);
        List<Payment> list = new ArrayList<>();
        for (Payment p : payments.values())
            if (p.account.equals(c.device.account) && !p.test && which.test(p) && p.date >= from && p.date <= till + 999) list.add(0, p);
        return list;
    }

    private List<Refund> refundsBetween(Call c, Predicate<Refund> which) {
        long from = c.time("from", 0), till = c.time("till", Long.MAX_VALUE / 2);
        List<Refund> list = new ArrayList<>();
        for (Refund r : refunds.values())
            if (r.payment.account.equals(c.device.account) && which.test(r) && r.date >= from && r.date <= till + 999) list.add(0, r);
        return list;
    }

    private Map<String, Object> row(Payment p) {
        return map("Id", p.id, "PaymentStatus", p.status, "DateTimeU", p.date / 1000, "Amount", p.amount,
                "Description", p.description, "Actions", map("ActionReceipt", p.status != REJECTED), "Alert", p.alert(),
                "TransactionType", 0);
    }

    private Object detail(Payment p, boolean cash) {
        if (p.cash != cash) throw new Failure(20, "Payment not found");
        Map<String, Object> m = row(p);
        double fee = fee(p.amount);
        m.putAll(map("Fee", fee, "Payout", round(p.amount - fee), "CardType", p.cash ? null : p.card.brand(),
                "AuthCode", p.authCode, "Status", STATUS[p.status], "Reason", p.reason, "CustomerAddress", customer(p),
                "Fiscalization", fiscalization()));
        return m;
    }

    private Map<String, Object> refundModel(Refund r, boolean api3) {
        double fee = fee(r.amount);
        return map("Id", api3 ? (Object) Integer.valueOf(r.id) : r.id, "PaymentId", api3 ? (Object) Integer.valueOf(r.payment.id) : r.payment.id,
                "PaymentStatus", r.payment.status, "DateTimeU", r.date / 1000, "Amount", r.amount,
                "Description", r.payment.description, "Actions", map("ActionReceipt", true), "Alert", false, "TransactionType", 0,
                "PaymentAmount", r.payment.amount, "Fee", fee, "Payout", round(r.amount - fee),
                "RefundReason", r.reason, "CustomerAddress", customer(r.payment));
    }

    private Object refundDetail(Call c, Predicate<Refund> which) {
        Refund r = refunds.get(c.need("payment"));
        if (r == null || !r.payment.account.equals(c.device.account) || !which.test(r)) throw new Failure(20, "Refund not found");
        Map<String, Object> m = refundModel(r, false);
        m.put("Fiscalization", fiscalization());
        m.put("ChargebackReason", r.chargeback ? r.reason : null);
        return m;
    }

    private Object detailApi3(Payment p) {
        Activation a = terminal(p);
        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(p.date));
        Map<String, Object> text = map("Outlet", server.company(p.account), "Amount", p.amount, "Fee", fee(p.amount),
                "MaskedCardNumber", p.cash ? null : p.card.masked(), "EmvApp", p.emvApp, "EmvAid", p.emvAid,
                "OperationNum", p.id, "RRN", p.cash ? null : p.rrn, "AuthCode", p.authCode, "MID", "M" + p.account,
                "TerminalId", a == null ? null : a.terminalId, "DateTime", date, "Description", p.description,
                "Organization", server.company(p.account), "Enterprise", server.company(p.account));
        StringBuilder slip = new StringBuilder();
        for (Map.Entry<String, Object> e : text.entrySet())
            if (e.getValue() != null) slip.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        return map("Payment", Integer.valueOf(p.id), "Amount", p.amount, "CardNumber", p.cash ? null : p.card.masked(),
                "ReceiptText", text, "Slip", slip.toString());
    }

    // ---- receipts for printing and shift reports ----

    /** Receipt type 1 card, 2 cash, 3 card refund, 4 cash refund; for a refund the id may be the refund's or its payment's. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> receipt4Print(Call c, String id, int type, Object items) {
        Refund r = refunds.get(id);
        Payment p = r != null ? r.payment : find(c, id);
        if (r != null && !r.payment.account.equals(c.device.account)) throw new Failure(20, "Payment not found");
        if (type < 1 || type > 4 || p.cash != (type % 2 == 0)) throw new Failure(20, "Wrong receipt type " + type + " for payment " + p.id);
        if (type > 2 && r == null && !p.refunds.isEmpty()) r = p.refunds.get(p.refunds.size() - 1);
        if (type > 2 && r == null && p.status != VOIDED) throw new Failure(63, "Wrong payment status");
        return receipt4Print(p, r, type, items instanceof List ? (List<Object>) items : null);
    }

    private Map<String, Object> receipt4Print(Payment p, Refund r, int type, List<Object> items) {
        double amount = r != null ? r.amount : p.amount;
        long date = r != null ? r.date : p.voidDate != null && type > 2 ? p.voidDate : p.date;
        int rate = p.vat == null ? 0 : p.vat;
        boolean ofd = server.ofdStatus() == 2;
        String fn = "99990789" + String.format("%08d", Integer.parseInt(p.account) % 100000000);
        String doc = r != null ? r.id : p.id, sign = String.valueOf(Long.parseLong(sha(fn, doc, String.valueOf(amount)).substring(0, 8), 16));
        List<Object> lines = items != null ? items : List.of(map("Description", p.description, "Amount", amount, "Count", 1));
        Map<String, Object> m = map("Company", server.company(p.account), "CompanyAddress", null, "Phone", null, "Inn", null,
                "OfflineNum", p.offlineNum, "CardType", p.cash ? null : p.card.brand(), "DateTimeU", date / 1000,
                "Items", lines, "VatSum", round(amount * rate / (100 + rate)), "VatRate", rate,
                "UrlQrCode", ofd ? "t=" + new SimpleDateFormat("yyyyMMdd'T'HHmm").format(new Date(date)) + "&s=" + amount
                        + "&fn=" + fn + "&i=" + doc + "&fp=" + sign + "&n=" + (type > 2 ? 2 : 1) : null,
                "CashRegisterId", server.cashRegisterId(),
                "OfdText", ofd ? new String[]{"ККТ " + server.cashRegisterId(), "ФН " + fn, "ФД " + doc, "ФПД " + sign, "Сайт ФНС: www.nalog.ru"} : new String[0],
                "ErrorMessage", null);
        m.values().removeIf(v -> v == null);
        return m;
    }

    private Object report(Call c, boolean close) {
        long[] shift = shifts.computeIfAbsent(c.device.account, k -> new long[]{1, 0});
        long at = c.time("dateTime", System.currentTimeMillis());
        double sales = 0, refunded = 0;
        for (Payment p : payments.values())
            if (p.account.equals(c.device.account) && !p.test && p.status != REJECTED && p.date >= shift[1] && p.date <= at + 999)
                sales += p.status == VOIDED ? 0 : p.amount;
        for (Refund r : refunds.values())
            if (r.payment.account.equals(c.device.account) && !r.chargeback && r.date >= shift[1] && r.date <= at + 999) refunded += r.amount;
        Map<String, Object> m = map("ShiftNumber", (int) shift[0], "DateTimeU", at / 1000, "SalesAmount", round(sales), "RefundsAmount", round(refunded));
        if (close) {
            closedShifts.computeIfAbsent(c.device.account, k -> new ArrayList<>()).add(map("ShiftNumber", (int) shift[0],
                    "StartDateTimeU", shift[1] / 1000, "EndDateTimeU", at / 1000, "DateTimeU", at / 1000,
                    "SalesAmount", round(sales), "RefundsAmount", round(refunded)));
            shift[0]++;
            shift[1] = at + 1000;
        }
        return m;
    }

    // ---- helpers ----

    Payment add(Payment p) {
        payments.put(p.id, p);
        return p;
    }

    /** The merchant's payment with this id (of either kind, demo included). */
    Payment find(Call c, String id) {
        Payment p = payments.get(id);
        if (p == null || !p.account.equals(c.device.account)) throw new Failure(20, "Payment not found");
        return p;
    }

    /** The API3 payment, by its id or its RRN. */
    private Payment findApi3(Call c) {
        String id = c.get("payment"), rrn = c.get("RRN");
        if (id != null && !id.equals("0")) return find(c, id);
        for (Payment p : payments.values())
            if (rrn != null && rrn.equals(p.rrn) && p.account.equals(c.device.account)) return p;
        throw new Failure(20, "Payment not found");
    }

    private static Card card(String data) {
        Card card = Card.read(data);
        if (card == null) throw new Failure(20, "The card can not be read");
        return card;
    }

    private static double positive(Double amount) {
        if (amount == null) throw new Failure(43, "Not enough parameters: amount");
        if (amount <= 0) throw new Failure(20, "The amount must be positive");
        return amount;
    }

    private Activation terminal(Payment p) {
        for (Activation a : server.activations()) if (String.valueOf(a.id).equals(p.device)) return a;
        return null;
    }

    private String customer(Payment p) {
        return p.receipts.isEmpty() ? null : p.receipts.get(p.receipts.size() - 1)[1];
    }

    private String fiscalization() {
        return server.ofdStatus() == 2 ? "OFD" : "NUN";
    }

    private static double fee(double amount) {
        return round(amount * FEE_RATE);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}

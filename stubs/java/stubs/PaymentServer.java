/*
 * Stand-in for the payment servers, used by the SDK's tests and example runs. It serves their protocol
 * on 127.0.0.1 (service configuration, payment actions, non-consumable lookup, history,
 * billing status, translations, offers, images, web widget, statistics). Point the SDK at it with the system
 * property obbelia.server.url = getUrl(). Payments stay unpaid until the test marks them paid or failed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PaymentServer implements Closeable {

    private static class Service {
        String secret;
        String xml;
        int code;
        String message;
    }

    private static class Payment {
        String serviceId, userId, sku, product, code, priceCode, amount, currency, creditAmount, creditName;
        String status = "NOTCONFIRMED";
        long createdAt = System.currentTimeMillis();
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(String xml) {
            this(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> translations = new HashMap<>();
    private final Map<String, String> offers = new HashMap<>();
    private final List<String> statistics = new ArrayList<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    private final Map<String, String> actionEvents = new HashMap<>();
    private int rowId;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized void addService(String serviceId, String appSecret, String serviceXml) {
        Service s = new Service();
        s.secret = appSecret;
        s.xml = serviceXml.replace("{server}", getUrl());
        services.put(serviceId, s);
    }

    public synchronized void refuseService(String serviceId, int code, String message) {
        Service s = services.get(serviceId);
        if (s == null) {
            s = new Service();
            services.put(serviceId, s);
        }
        s.code = code;
        s.message = message;
    }

    public synchronized void addPayment(String serviceId, String userId, String productName, String paymentCode) {
        record(serviceId, userId, null, productName, paymentCode, null, null, null);
    }

    /** text: keyword serviceId userId sku|null product|null paymentCode priceCode [m..][C..] (Message.buildSummary). */
    public synchronized void receiveSms(String shortcode, String text) {
        String[] t = text.trim().split(" ");
        record(t[1], t[2], orNull(t[3]), orNull(t[4]), t[5], t[6], null, null);
    }

    public synchronized void markPaid(String paymentCode) {
        find(paymentCode).status = "CONFIRMED";
    }

    public synchronized void markFailed(String paymentCode) {
        find(paymentCode).status = "BILLFAIL";
    }

    public synchronized String confirmationSms(String paymentCode) {
        Payment p = find(paymentCode);
        BigInteger hash = new BigInteger(1, md5(p.serviceId + p.userId + p.code + services.get(p.serviceId).secret));
        return "Thank you, your payment is confirmed. Code: " + String.format("%05d", hash.mod(BigInteger.valueOf(100000)));
    }

    public synchronized String status(String paymentCode) {
        Payment p = payments.get(paymentCode);
        return p == null ? "NOTCONFIRMED" : p.status;
    }

    public synchronized void addTranslation(int version, String lang, String stringsXml) {
        translations.computeIfAbsent(version, v -> new TreeMap<>()).put(lang, stringsXml);
    }

    public synchronized void addOffers(String serviceId, String offersXml) {
        offers.put(serviceId, offersXml);
    }

    public synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    public synchronized List<Map<String, String>> actions() {
        return new ArrayList<>(actions);
    }

    /** The answers to the action named actionName also carry these event elements, e.g. the operator SMS to wait for. */
    public synchronized void addActionEvents(String actionName, String eventsXml) {
        actionEvents.put(actionName, eventsXml.replace("{server}", getUrl()));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = answer(ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().getFirst("Content-Encoding"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private synchronized Reply answer(String path, Map<String, String> q, byte[] body, String encoding) throws Exception {
        String[] p = path.substring(1).split("/");
        String last = p[p.length - 1];
        if (path.startsWith("/api/services/8/")) {
            String name = last.substring(0, last.length() - ".xml".length());
            return serviceXml(name.substring(0, name.lastIndexOf('.')));
        } else if (path.startsWith("/api/in-app-payments/list-by-product/") && p.length == 7) {
            StringBuilder sb = new StringBuilder("<payments>");
            for (Payment m : payments.values()) {
                if (p[3].equals(m.serviceId) && p[4].equals(m.userId) && p[5].equals(m.product)) {
                    sb.append("<payment product_name=\"").append(esc(m.product)).append("\" status=\"").append(m.status)
                            .append("\" payment_code=\"").append(esc(m.code)).append("\"/>");
                }
            }
            return new Reply(sb.append("</payments>").toString());
        } else if (path.equals("/api/in-app-payments/history.xml")) {
            return history(q);
        } else if (path.startsWith("/api/in-app-payments/status/") && p.length == 7) {
            return new Reply("<payments><payment payment_code=\"" + esc(p[5]) + "\" status=\"" + status(p[5]) + "\"/></payments>");
        } else if (path.startsWith("/in-app/android/translations/") && last.endsWith(".zip")) {
            return translationZip(last.substring(0, last.length() - ".zip".length()));
        } else if (path.equals("/api/v1/in-app/android.json")) {
            byte[] json = "gzip".equalsIgnoreCase(encoding)
                    ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body;
            statistics.add(new String(json, StandardCharsets.UTF_8));
            return new Reply(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/offers/") && last.endsWith(".xml")) {
            String xml = offers.get(last.substring(0, last.length() - ".xml".length()));
            return xml == null ? notFound() : new Reply(xml.replace("{server}", getUrl()));
        } else if (path.startsWith("/images/") && last.endsWith(".png")) {
            return new Reply(200, "image/png", png(8, 8, 0x3366cc));
        } else if (path.startsWith("/actions/") && p.length == 2) {
            q.putAll(query(new String(body, StandardCharsets.UTF_8)));
            return action(p[1], q);
        } else if (path.equals("/mobile_widget")) {
            String html = "<html><body><p>Payment for " + esc(q.get("product_name")) + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return notFound();
    }

    private Reply serviceXml(String serviceId) {
        Service s = services.get(serviceId);
        String inner;
        if (s == null) {
            inner = "<status code=\"2\" message=\"service not available\"/>";
        } else if (s.code != 0) {
            inner = "<status code=\"" + s.code + "\" message=\"" + esc(s.message) + "\"/>";
        } else {
            inner = "<status code=\"0\" message=\"\"/>" + s.xml;
        }
        return new Reply("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mobile_inapp_response version=\"9.0\">" + inner
                + "</mobile_inapp_response>");
    }

    /** The sig is checked as SignedUrlBuilder makes it: k=v of every other param in case-insensitive order, then the secret. */
    private Reply history(Map<String, String> q) {
        Service s = services.get(q.get("service_id"));
        Map<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sorted.putAll(q);
        sorted.remove("sig");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue());
        }
        if (s == null || !String.format("%032x", new BigInteger(1, md5(signed + s.secret))).equals(q.get("sig"))) {
            return new Reply(403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder sb = new StringBuilder("<payments>");
        for (Payment m : payments.values()) {
            if (q.get("service_id").equals(m.serviceId) && Objects.equals(q.get("user_id"), m.userId)) {
                sb.append("<payment cost=\"").append(esc(m.amount)).append("\" currency=\"").append(esc(m.currency))
                        .append("\" credit_name=\"").append(esc(m.creditName))
                        .append("\" credit_amount=\"").append(esc(m.creditAmount))
                        .append("\" service_id=\"").append(esc(m.serviceId)).append("\" status=\"").append(m.status)
                        .append("\" payment_code=\"").append(esc(m.code)).append("\" user_id=\"").append(esc(m.userId))
                        .append("\" sku=\"").append(esc(m.sku)).append("\" product_name=\"").append(esc(m.product))
                        .append("\" timestamp=\"").append(format.format(new Date(m.createdAt))).append("\"/>");
            }
        }
        return new Reply(sb.append("</payments>").toString());
    }

    private Reply translationZip(String version) throws IOException {
        Map<String, String> langs = version.matches("\\d+") ? translations.get(Integer.parseInt(version)) : null;
        if (langs == null) {
            return notFound();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> e : langs.entrySet()) {
            zip.putNextEntry(new ZipEntry("obbelia_res/values-" + e.getKey() + "/strings.xml"));
            zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private Reply action(String name, Map<String, String> q) {
        Map<String, String> call = new TreeMap<>(q);
        call.put("_name", name);
        actions.add(call);
        Payment m = payments.get(q.get("payment_code"));
        if (m == null) {
            m = record(q.get("service_id"), q.get("user_id"), q.get("sku"), q.get("product_name"), q.get("payment_code"),
                    q.get("price_code"), q.get("price_amount"), q.get("price_currency"));
        }
        String inner;
        if (m.status.equals("CONFIRMED")) {
            inner = "\"ok\" final=\"true\" code=\"" + esc(m.code) + "\"><text>Payment completed</text>";
        } else if (m.status.equals("BILLFAIL")) {
            inner = "\"failed\" final=\"true\" code=\"" + esc(m.code) + "\"><error text=\"Payment failed\"/>";
        } else {
            inner = "\"pending\" final=\"true\" code=\"" + esc(m.code) + "\"><text>Payment pending</text>";
        }
        String events = actionEvents.get(name);
        return new Reply("<response><payment status=" + inner + (events == null ? "" : "<events>" + events + "</events>")
                + "</payment></response>");
    }

    /** Records a pending payment; without a code it gets "<createdAt>a<rowId>" like the SDK's own codes. */
    private Payment record(String serviceId, String userId, String sku, String product, String code, String priceCode,
                           String amount, String currency) {
        Payment m = new Payment();
        rowId++;
        m.serviceId = serviceId;
        m.userId = userId;
        m.sku = sku;
        m.product = product;
        m.code = code == null || code.isEmpty() || code.equals("null") ? m.createdAt + "a" + rowId : code;
        m.priceCode = priceCode;
        m.amount = amount;
        m.currency = currency;
        Element price = findPrice(serviceId, priceCode);
        if (price != null) {
            m.amount = amount != null ? amount : price.getAttribute("amount");
            m.currency = currency != null ? currency : price.getAttribute("currency");
            NodeList credits = price.getElementsByTagName("credits");
            if (credits.getLength() > 0) {
                m.creditAmount = ((Element) credits.item(0)).getAttribute("amount");
                m.creditName = ((Element) credits.item(0)).getAttribute("name");
            }
        }
        payments.put(m.code, m);
        return m;
    }

    private Element findPrice(String serviceId, String priceCode) {
        Service s = services.get(serviceId);
        if (s == null || s.xml == null || priceCode == null) {
            return null;
        }
        try {
            NodeList prices = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(s.xml))).getElementsByTagName("price");
            for (int i = 0; i < prices.getLength(); i++) {
                if (priceCode.equals(((Element) prices.item(i)).getAttribute("code"))) {
                    return (Element) prices.item(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Payment find(String paymentCode) {
        Payment p = payments.get(paymentCode);
        if (p == null) {
            throw new IllegalArgumentException("no payment recorded with code " + paymentCode);
        }
        return p;
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String orNull(String s) {
        return s.equals("null") ? null : s;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Same digest as Md5Hash: the platform's default encoding of the text. */
    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflate.write(0);
            for (int x = 0; x < width; x++) {
                deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
            }
        }
        deflate.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] { 8, 2, 0, 0, 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}

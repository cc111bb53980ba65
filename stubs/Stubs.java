// Stand-ins, JDK only, for the outside servers of weixinmp; not the real services. From the project's root:
// java stubs/Stubs.java [backendPort=8081] [payPort=8082] [apiV3Key]; it prints each call it takes.
// Business backend: the .ihtm endpoints of PostUtil; bindings in memory.
// WeChat Pay API v3 (merchant signatures unchecked): orders, query, close; POST /stub/pay?out_trade_no=..[&openid=..]
// stands for a payer paying: only then is the order SUCCESS and its notify_url notified (stubs/keys' platform key).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Stubs {
    interface Handler { void handle(HttpExchange ex, String body) throws Exception; }

    static final Map<String, String> bindings = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    static final Map<String, String[]> fields = Map.of(
            "ClieUserBind.ihtm", new String[]{"id", "open_id"},
            "ClieUserUnBind.ihtm", new String[]{"open_id"},
            "LogAdd.ihtm", new String[]{"id", "type", "cost", "trad_no"},
            "ReceAdd.ihtm", new String[]{"id", "open_id", "cost", "mark", "type", "trad_no", "tran_id"},
            "CommAdd.ihtm", new String[]{"id", "open_id", "mark"});
    static String apiV3Key = "weixinmpLocalStandInApiV3Key0000", serial;
    static PrivateKey platformKey;

    public static void main(String[] args) throws Exception {
        if (args.length > 2) apiV3Key = args[2];
        String pem = Files.readString(Path.of("stubs/keys/platform_key.pem")).replaceAll("-----[^-]+-----|\\s", "");
        platformKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        serial = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                Files.newInputStream(Path.of("stubs/keys/platform_cert.pem")))).getSerialNumber().toString(16).toUpperCase();
        serve(args.length > 0 ? Integer.parseInt(args[0]) : 8081, "backend", Stubs::backend);
        serve(args.length > 1 ? Integer.parseInt(args[1]) : 8082, "wechatpay", Stubs::pay);
    }

    static void serve(int port, String name, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            System.out.println(name + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            try {
                handler.handle(ex, body);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, error("SYSTEM_ERROR", "系统错误"));
            }
        });
        server.start();
        System.out.println(name + " stand-in on http://localhost:" + port);
    }

    static void backend(HttpExchange ex, String body) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = name.equals("CommAdd.ihtm") ? json(body) : form(body);
        if (!fields.containsKey(name)) {
            answer(ex, "ERR", "没有接口" + name);
            return;
        }
        for (String k : fields.get(name)) {
            if (p.get(k) == null || p.get(k).isEmpty()) {
                answer(ex, "ERR", "缺少" + k);
                return;
            }
        }
        String openId = p.get("open_id"), id = p.get("id");
        if (name.equals("ClieUserBind.ihtm")) {
            bindings.put(openId, id);
        } else if (name.equals("ClieUserUnBind.ihtm")) {
            if ((id = bindings.remove(openId)) == null) {
                answer(ex, "ERR", openId + "未绑定");
                return;
            }
        }
        answer(ex, "OK", switch (name) {
            case "ClieUserBind.ihtm" -> "绑定成功，客户" + id;
            case "ClieUserUnBind.ihtm" -> "已解除与客户" + id + "的绑定";
            case "LogAdd.ihtm" -> "已记录订单" + p.get("trad_no");
            case "ReceAdd.ihtm" -> "已收款" + p.get("cost") + "，订单" + p.get("trad_no");
            default -> "已记录客户" + id;
        });
    }

    static void pay(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile("/v3/pay/transactions/(jsapi|native|out-trade-no/([^/]+)(/close)?)").matcher(path);
        if (path.equals("/stub/pay")) {
            payOrder(ex, form(ex.getRequestURI().getRawQuery()));
        } else if (!m.matches()) {
            send(ex, 404, error("NOT_FOUND", "没有这个接口"));
        } else if (m.group(2) == null) {
            Map<String, String> order = json(body);
            boolean jsapi = m.group(1).equals("jsapi");
            if (jsapi && order.get("openid") == null) {
                send(ex, 400, error("PARAM_ERROR", "缺少payer.openid"));
                return;
            }
            order.put("trade_state", "NOTPAY");
            orders.put(order.get("out_trade_no"), order);
            String id = UUID.randomUUID().toString().replace("-", "");
            send(ex, 200, jsapi ? "{\"prepay_id\":\"wx" + id + "\"}" : "{\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + id + "\"}");
        } else if (!orders.containsKey(m.group(2))) {
            send(ex, 404, error("ORDER_NOT_EXIST", "订单不存在"));
        } else if (m.group(3) == null) {
            send(ex, 200, orderJson(orders.get(m.group(2))));
        } else if (orders.get(m.group(2)).get("trade_state").equals("SUCCESS")) {
            send(ex, 400, error("ORDERPAID", "订单已支付"));
        } else {
            orders.get(m.group(2)).put("trade_state", "CLOSED");
            send(ex, 204, null);
        }
    }

    static void payOrder(HttpExchange ex, Map<String, String> query) throws Exception {
        Map<String, String> order = orders.get(String.valueOf(query.get("out_trade_no")));
        if (order == null || !order.get("trade_state").equals("NOTPAY") || order.get("openid") == null && query.get("openid") == null) {
            send(ex, 400, error("NOT_PAYABLE", "订单不存在或不是待支付，或缺少付款人openid"));
            return;
        }
        order.putIfAbsent("openid", esc(query.get("openid")));
        order.put("trade_state", "SUCCESS");
        order.put("transaction_id", "4200" + System.currentTimeMillis());

        String nonce = UUID.randomUUID().toString().substring(0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
        cipher.updateAAD("transaction".getBytes(UTF_8));
        String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(orderJson(order).getBytes(UTF_8)));
        String notice = "{\"event_type\":\"TRANSACTION.SUCCESS\",\"resource\":{\"algorithm\":\"AEAD_AES_256_GCM\",\"ciphertext\":\"" + ciphertext + "\",\"associated_data\":\"transaction\","
                + "\"nonce\":\"" + nonce + "\"}}";
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000), signNonce = UUID.randomUUID().toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(platformKey);
        signer.update((timestamp + "\n" + signNonce + "\n" + notice + "\n").getBytes(UTF_8));
        // The notification is sent once and its status reported, unlike WeChat Pay, which resends
        // a notification until the merchant answers with success.
        HttpResponse<String> notified = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(order.get("notify_url")))
                .header("Content-Type", "application/json")
                .header("Wechatpay-Timestamp", timestamp)
                .header("Wechatpay-Nonce", signNonce)
                .header("Wechatpay-Serial", serial)
                .header("Wechatpay-Signature", Base64.getEncoder().encodeToString(signer.sign()))
                .POST(HttpRequest.BodyPublishers.ofString(notice)).build(), HttpResponse.BodyHandlers.ofString());
        send(ex, 200, "{\"trade_state\":\"SUCCESS\",\"notify_status\":" + notified.statusCode() + "}");
    }

    /**
     * A query answer here has only these fields, with no trade_type, trade_state_desc or
     * success_time, unlike WeChat Pay, whose query answer carries them.
     */
    static String orderJson(Map<String, String> order) {
        StringBuilder json = new StringBuilder("{");
        for (String k : List.of("appid", "mchid", "out_trade_no", "transaction_id", "trade_state", "attach")) {
            if (order.get(k) != null) json.append('"').append(k).append("\":\"").append(order.get(k)).append("\",");
        }
        if (order.get("openid") != null) json.append("\"payer\":{\"openid\":\"").append(order.get("openid")).append("\"},");
        return json.append("\"amount\":{\"total\":").append(order.get("total")).append(",\"currency\":\"CNY\"}}").toString();
    }

    /** The string and number values of a JSON text by key, nested objects flattened (payer.openid is openid). */
    static Map<String, String> json(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(text);
        while (m.find()) map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return map;
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return map;
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    static void answer(HttpExchange ex, String stat, String errMsg) throws IOException {
        send(ex, 200, "{\"stat\":\"" + stat + "\",\"errMsg\":\"" + esc(errMsg) + "\"}");
    }

    /**
     * Answers carry no Wechatpay-Signature, Wechatpay-Serial, Wechatpay-Timestamp or
     * Wechatpay-Nonce headers, unlike WeChat Pay, which signs every API v3 answer.
     */
    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

// Stand-in for WeChat's servers (api.weixin.qq.com sign-in/messages, api.mch.weixin.qq.com Pay v2):
// a plain HTTPS server on 127.0.0.1:443 that computes its answers from each request. Not WeChat.
// The program reaches it through -Djdk.net.hosts.file=stubs/hosts; it serves, and trusts as client
// certificate, the PKCS12 named by -Djavax.net.ssl.trustStore (stubs/weixin.p12). Orders stay
// unpaid until a test's own Java call to markPaid: no HTTP route can pay one.
package wechat.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeChatServer {

    private static WeChatServer instance;

    /** The paying bank of every paid order. */
    private static final String BANK_TYPE = "CMB_DEBIT";

    /** The settings in wechat-stub.properties. */
    public final Properties settings = new Properties();

    /**
     * Tokens stay valid for the life of the process, and the expires_in of 7200 is reported but
     * never enforced, unlike WeChat, where a token stops working once it expires.
     */
    private final Map<String, String> basicTokens = new ConcurrentHashMap<>();
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Every red packet's mch_billno: a bill number is paid out once. */
    private final Set<String> billNos = ConcurrentHashMap.newKeySet();

    private static class Order {
        String appid;
        String outTradeNo;
        String transactionId = "";
        int totalFee;
        String tradeType;
        String notifyUrl;
        String state = "NOTPAY";
        String timeEnd = "";
        String body;
        final List<String[]> refunds = new CopyOnWriteArrayList<>(); // out_refund_no, refund_id, refund_fee
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("WeChat stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized WeChatServer start() throws Exception {
        if (instance == null) {
            WeChatServer server = new WeChatServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    private WeChatServer() throws IOException {
        try (InputStream in = WeChatServer.class.getResourceAsStream("/wechat-stub.properties")) {
            settings.load(in);
        }
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true); // the merchant certificate, for secapi and mmpaymkttransfers
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    /** What the stand-in received on a JSON route (such as /cgi-bin/message/template/send), oldest first. */
    public List<JSONObject> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    /**
     * The billing side of a payment, for tests only: marks the order paid and returns WeChat's signed
     * notification, which it also posts to the order's notify_url (a failed post is ignored).
     */
    public String markPaid(String outTradeNo) {
        Order order = orders.get(outTradeNo);
        order.state = "SUCCESS";
        order.transactionId = "4200" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000_000L);
        order.timeEnd = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        SortedMap<String, String> reply = new TreeMap<>();
        reply.put("return_code", "SUCCESS");
        reply.put("result_code", "SUCCESS");
        reply.put("appid", order.appid);
        reply.put("mch_id", settings.getProperty("mch_id"));
        reply.put("nonce_str", nonce());
        reply.put("out_trade_no", order.outTradeNo);
        reply.put("transaction_id", order.transactionId);
        reply.put("total_fee", String.valueOf(order.totalFee));
        reply.put("cash_fee", String.valueOf(order.totalFee));
        reply.put("bank_type", BANK_TYPE);
        reply.put("trade_type", order.tradeType);
        reply.put("time_end", order.timeEnd);
        String xml = signedXml(reply);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(order.notifyUrl).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            connection.getInputStream().close();
        } catch (IOException | RuntimeException ignored) {
            // WeChat retries later; a test or the example may have nothing listening there
        }
        return xml;
    }

    /** WeChat Pay v2's MD5 sign: sorted non-empty entries but sign, k=v joined with &, then &key=. */
    public String sign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(settings.getProperty("pay.key"));
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            String type;
            if (path.startsWith("/pay/") || path.startsWith("/secapi/") || path.startsWith("/mmpaymkttransfers/")) {
                Object answer = pay(exchange, path, body);
                boolean file = answer instanceof byte[];
                reply = file ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
                type = file ? "application/octet-stream" : "text/xml; charset=UTF-8";
            } else {
                reply = api(exchange, path, body).toJSONString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=UTF-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- api.weixin.qq.com (JSON)

    private JSONObject api(HttpExchange exchange, String path, String body) {
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        boolean jsonBody = body.trim().startsWith("{");
        if (!jsonBody) {
            q.putAll(params(body));
        }
        switch (path) {
            case "/cgi-bin/token": {
                if (!knownApp(q)) {
                    return error(40125, "invalid appsecret");
                }
                String token = "BT" + nonce();
                basicTokens.put(token, q.get("appid"));
                return new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200);
            }
            case "/sns/oauth2/access_token": {
                if (!knownApp(q)) {
                    return error(40125, "invalid appsecret");
                }
                if (blank(q.get("code"))) {
                    return error(40029, "invalid code");
                }
                // The openid depends on the code as well as the appid, so two codes for one person
                // give two openids and a reused code is accepted again; WeChat keeps one openid
                // per user and app and refuses a code that was already used.
                String openid = openid(q.get("appid"), q.get("code"));
                String token = "UT" + nonce();
                userTokens.put(token, openid);
                return new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200)
                        .fluentPut("refresh_token", "RT" + nonce()).fluentPut("openid", openid)
                        .fluentPut("scope", "snsapi_userinfo");
            }
            case "/sns/jscode2session": {
                if (!knownApp(q)) {
                    return error(40125, "invalid appsecret");
                }
                if (blank(q.get("js_code"))) {
                    return error(40029, "invalid code");
                }
                return new JSONObject().fluentPut("openid", openid(q.get("appid"), q.get("js_code")))
                        .fluentPut("session_key", DigestUtils.sha256Hex(q.get("js_code")).substring(0, 24));
            }
            case "/sns/userinfo":
                return userTokens.containsKey(String.valueOf(q.get("access_token")))
                        ? user(q.get("openid")) : error(40001, "invalid credential, access_token is invalid");
            case "/cgi-bin/user/info":
                // subscribe is always 1 here, so every openid reads as a follower whether or not
                // anyone follows.
                return basicTokens.containsKey(String.valueOf(q.get("access_token")))
                        ? user(q.get("openid")).fluentPut("subscribe", 1) : error(40001, "invalid credential, access_token is invalid");
            case "/cgi-bin/message/template/send":
                return jsonCall(path, q, body, "touser", "template_id");
            case "/cgi-bin/message/custom/send":
                return jsonCall(path, q, body, "touser", "msgtype");
            case "/cgi-bin/material/add_news":
                return jsonCall(path, q, body, "articles");
            case "/cgi-bin/menu/create":
                return jsonCall(path, q, body, "button");
            default:
                return error(40066, "invalid url");
        }
    }

    private JSONObject jsonCall(String path, Map<String, String> q, String body, String... needs) {
        if (!basicTokens.containsKey(String.valueOf(q.get("access_token")))) {
            return error(40001, "invalid credential, access_token is invalid");
        }
        JSONObject json;
        try {
            json = JSON.parseObject(body);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null) {
            return error(44002, "empty post data");
        }
        for (String need : needs) {
            if (json.get(need) == null || json.get(need).toString().isEmpty()) {
                return error(40003, "invalid " + need);
            }
        }
        // Only the presence of the named fields is checked, and any template id, openid or content
        // is stored and answered with errcode 0; WeChat rejects unknown template ids and users.
        received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(json);
        JSONObject ok = error(0, "ok");
        if (path.endsWith("template/send")) {
            ok.put("msgid", Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1_000_000_000L));
        } else if (path.endsWith("add_news")) {
            ok.put("media_id", "MEDIA" + nonce());
        }
        return ok;
    }

    private boolean knownApp(Map<String, String> q) {
        String appid = q.get("appid");
        String secret = q.get("secret");
        return appid != null && secret != null
                && (appid.equals(settings.getProperty("gzh.appid")) && secret.equals(settings.getProperty("gzh.secret"))
                || appid.equals(settings.getProperty("xcx.appid")) && secret.equals(settings.getProperty("xcx.secret")));
    }

    private static String openid(String appid, String code) {
        return "o" + DigestUtils.sha1Hex(appid + ":" + code).substring(0, 27);
    }

    /**
     * Every profile field but openid is fixed or made from the openid, while WeChat returns the
     * user's own nickname, region and avatar.
     */
    private static JSONObject user(String openid) {
        return new JSONObject().fluentPut("openid", openid).fluentPut("nickname", "user" + openid.substring(1, 7))
                .fluentPut("sex", 1).fluentPut("province", "Guangdong").fluentPut("city", "Shenzhen")
                .fluentPut("country", "CN").fluentPut("headimgurl", "https://thirdwx.qlogo.cn/mmopen/" + openid + "/132")
                .fluentPut("privilege", new ArrayList<>()).fluentPut("language", "zh_CN");
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", message);
    }

    // ---------------------------------------------------------------- api.mch.weixin.qq.com (XML)

    private Object pay(HttpExchange exchange, String path, String body) {
        SortedMap<String, String> in;
        try {
            in = xml(body);
        } catch (RuntimeException e) {
            return fail("XML_FORMAT_ERROR");
        }
        boolean certificated = path.startsWith("/secapi/") || path.startsWith("/mmpaymkttransfers/");
        if (certificated && !clientCertificate(exchange)) {
            return fail("证书无效");
        }
        String appid = first(in, "appid", "mch_appid", "wxappid");
        String mchId = first(in, "mch_id", "mchid");
        if (!appid.equals(settings.getProperty("gzh.appid")) && !appid.equals(settings.getProperty("xcx.appid"))) {
            return fail("appid不存在");
        }
        if (!mchId.equals(settings.getProperty("mch_id"))) {
            return fail("mch_id不存在");
        }
        // Only the MD5 sign is computed, whatever sign_type says, while WeChat Pay v2 also accepts
        // HMAC-SHA256 signs.
        if (!sign(in).equals(in.get("sign"))) {
            return fail("签名错误");
        }
        SortedMap<String, String> out = new TreeMap<>();
        out.put("return_code", "SUCCESS");
        out.put("return_msg", "OK");
        out.put("result_code", "SUCCESS");
        out.put("appid", appid);
        out.put("mch_id", mchId);
        out.put("nonce_str", nonce());
        Order order = orders.get(first(in, "out_trade_no"));
        if (order == null && !first(in, "transaction_id").isEmpty()) {
            order = orders.values().stream().filter(o -> o.transactionId.equals(in.get("transaction_id"))).findFirst().orElse(null);
        }
        switch (path) {
            case "/pay/unifiedorder": {
                String type = first(in, "trade_type");
                List<String> needs = new ArrayList<>(List.of("body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type"));
                if (type.equals("NATIVE") || type.equals("JSAPI")) {
                    needs.add(type.equals("NATIVE") ? "product_id" : "openid");
                }
                for (String need : needs) {
                    if (first(in, need).isEmpty()) {
                        return refused(out, "LACK_PARAMS");
                    }
                }
                if (order != null) {
                    return refused(out, "OUT_TRADE_NO_USED");
                }
                order = new Order();
                order.appid = appid;
                order.outTradeNo = in.get("out_trade_no");
                order.totalFee = Integer.parseInt(in.get("total_fee"));
                order.tradeType = type;
                order.notifyUrl = in.get("notify_url");
                order.body = in.get("body");
                orders.put(order.outTradeNo, order);
                String prepayId = "wx" + nonce().substring(0, 30);
                out.put("prepay_id", prepayId);
                out.put("trade_type", type);
                if (type.equals("NATIVE")) {
                    out.put("code_url", "weixin://wxpay/bizpayurl?pr=" + prepayId.substring(2, 12));
                } else if (type.equals("MWEB")) {
                    out.put("mweb_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepayId + "&package=" + order.totalFee);
                }
                return signedXml(out);
            }
            case "/pay/orderquery": {
                if (order == null) {
                    return refused(out, "ORDERNOTEXIST");
                }
                out.put("out_trade_no", order.outTradeNo);
                out.put("trade_state", order.state);
                out.put("trade_type", order.tradeType);
                out.put("total_fee", String.valueOf(order.totalFee));
                if (!order.timeEnd.isEmpty()) {
                    out.put("cash_fee", String.valueOf(order.totalFee));
                    out.put("bank_type", BANK_TYPE);
                    out.put("time_end", order.timeEnd);
                    out.put("transaction_id", order.transactionId);
                }
                return signedXml(out);
            }
            case "/pay/closeorder": {
                if (order == null) {
                    return refused(out, "ORDERNOTEXIST");
                }
                if (!order.timeEnd.isEmpty()) {
                    return refused(out, "ORDERPAID");
                }
                order.state = "CLOSED";
                return signedXml(out);
            }
            // refund_fee is not compared with the order total or with earlier refunds, and each
            // refund is final at once and later queried as SUCCESS; WeChat refuses a refund above
            // what was paid and can report PROCESSING first.
            case "/secapi/pay/refund": {
                if (order == null) {
                    return refused(out, "ORDERNOTEXIST");
                }
                if (order.timeEnd.isEmpty()) {
                    return refused(out, "TRADE_STATE_ERROR");
                }
                String refundId = "5030" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000_000L);
                order.refunds.add(new String[]{in.get("out_refund_no"), refundId, in.get("refund_fee")});
                order.state = "REFUND";
                out.put("transaction_id", order.transactionId);
                out.put("out_trade_no", order.outTradeNo);
                out.put("out_refund_no", in.get("out_refund_no"));
                out.put("refund_id", refundId);
                out.put("refund_fee", in.get("refund_fee"));
                out.put("total_fee", String.valueOf(order.totalFee));
                out.put("cash_fee", String.valueOf(order.totalFee));
                out.put("refund_channel", "ORIGINAL");
                return signedXml(out);
            }
            case "/pay/refundquery": {
                if (order == null) {
                    order = orders.values().stream().filter(o -> o.refunds.stream().anyMatch(r ->
                            r[0].equals(first(in, "out_refund_no")) || r[1].equals(first(in, "refund_id")))).findFirst().orElse(null);
                }
                if (order == null || order.refunds.isEmpty()) {
                    return refused(out, "REFUNDNOTEXIST");
                }
                out.put("transaction_id", order.transactionId);
                out.put("out_trade_no", order.outTradeNo);
                out.put("total_fee", String.valueOf(order.totalFee));
                out.put("refund_count", String.valueOf(order.refunds.size()));
                for (int i = 0; i < order.refunds.size(); i++) {
                    String[] refund = order.refunds.get(i);
                    out.put("out_refund_no_" + i, refund[0]);
                    out.put("refund_id_" + i, refund[1]);
                    out.put("refund_fee_" + i, refund[2]);
                    out.put("refund_status_" + i, "SUCCESS");
                    out.put("refund_channel_" + i, "ORIGINAL");
                }
                return signedXml(out);
            }
            case "/pay/downloadbill":
                return bill(first(in, "bill_date"), first(in, "tar_type"));
            // Only required fields are checked, so with FORCE_CHECK the name just has to be
            // present; WeChat also checks it against the payee's real name and the merchant's
            // balance.
            case "/mmpaymkttransfers/promotion/transfers": {
                if ("FORCE_CHECK".equals(in.get("check_name")) && first(in, "re_user_name").isEmpty()) {
                    return refused(out, "PARAM_ERROR");
                }
                for (String need : List.of("partner_trade_no", "openid", "amount", "desc")) {
                    if (first(in, need).isEmpty()) {
                        return refused(out, "PARAM_ERROR");
                    }
                }
                out.put("partner_trade_no", in.get("partner_trade_no"));
                out.put("payment_no", "1000" + nonce().substring(0, 20));
                out.put("payment_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                return signedXml(out);
            }
            case "/mmpaymkttransfers/sendredpack": {
                String amount = first(in, "total_amount");
                if (amount.isEmpty() || first(in, "re_openid").isEmpty()
                        || Integer.parseInt(amount) > 20000 && first(in, "scene_id").isEmpty()) {
                    return refused(out, "PARAM_ERROR");
                }
                if (!billNos.add(first(in, "mch_billno"))) {
                    return refused(out, "OUT_TRADE_NO_USED");
                }
                out.put("mch_billno", first(in, "mch_billno"));
                out.put("re_openid", in.get("re_openid"));
                out.put("total_amount", amount);
                out.put("send_listid", "1000041701" + nonce().substring(0, 18));
                return signedXml(out);
            }
            default:
                return fail("未知接口");
        }
    }

    /** That day's paid orders as WeChat's CSV text (fields behind backquotes, summary last), gzip'd for GZIP. */
    private Object bill(String billDate, String tarType) {
        StringBuilder csv = new StringBuilder("交易时间,公众账号ID,商户号,子商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,交易状态,付款银行,货币种类,总金额,代金券或立减优惠金额,商品名称,商户数据包,手续费,费率\r\n");
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (Order o : orders.values()) {
            if (!o.timeEnd.startsWith(billDate) || billDate.isEmpty()) {
                continue;
            }
            BigDecimal yuan = BigDecimal.valueOf(o.totalFee, 2);
            String time = LocalDateTime.parse(o.timeEnd, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // Every paid order is listed as SUCCESS with a zero fee, even after a refund, and no
            // refund rows or refund totals are written; WeChat's bill shows the charged fees and
            // the refunds.
            csv.append(String.join(",", "`" + time, "`" + o.appid, "`" + settings.getProperty("mch_id"), "`0", "`",
                    "`" + o.transactionId, "`" + o.outTradeNo, "`", "`" + o.tradeType, "`SUCCESS", "`" + BANK_TYPE,
                    "`CNY", "`" + yuan, "`0.00", "`" + o.body, "`", "`0.00", "`0.60%")).append("\r\n");
            count++;
            total = total.add(yuan);
        }
        if (count == 0) {
            SortedMap<String, String> out = new TreeMap<>();
            out.put("return_code", "FAIL");
            out.put("return_msg", "No Bill Exist");
            out.put("error_code", "20002");
            return toXml(out);
        }
        csv.append("总交易单数,应结订单总金额,退款总金额,充值券退款总金额,手续费总金额,订单总金额,申请退款总金额\r\n")
                .append(String.join(",", "`" + count, "`" + total, "`0.00", "`0.00", "`0.00", "`" + total, "`0.00")).append("\r\n");
        byte[] text = csv.toString().getBytes(StandardCharsets.UTF_8);
        if (!"GZIP".equals(tarType)) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static boolean clientCertificate(HttpExchange exchange) {
        try {
            return exchange instanceof HttpsExchange
                    && ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private String refused(SortedMap<String, String> out, String errCode) {
        out.put("result_code", "FAIL");
        out.put("err_code", errCode);
        out.put("err_code_des", errCode);
        return signedXml(out);
    }

    private static String fail(String message) {
        SortedMap<String, String> out = new TreeMap<>();
        out.put("return_code", "FAIL");
        out.put("return_msg", message);
        return toXml(out);
    }

    private String signedXml(SortedMap<String, String> out) {
        out.put("sign", sign(out));
        return toXml(out);
    }

    private static String toXml(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<xml>");
        fields.forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        return sb.append("</xml>").toString();
    }

    private static SortedMap<String, String> xml(String text) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getChildNodes();
            SortedMap<String, String> map = new TreeMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String first(Map<String, String> in, String... keys) {
        for (String key : keys) {
            String value = in.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new TreeMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String nonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

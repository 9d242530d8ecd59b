/*
 * Exercises the payment calls of WxGzh and WxXcx against the local WeChatServer: orders of each
 * trade type, order creation from the two fill-request interfaces, query, close, refund with its
 * query, bill download, transfers, red packets and payment notifications. Orders are built as
 * plain maps by order(), placed with wxGzh.pay and moved to paid with WECHAT.markPaid, so later
 * calls see the server's state. Each result is a ResultDataWrap whose code is 200 or 505 in these
 * tests, with data holding the payload or the error text. Calls that need a request read the one
 * bind() puts on the thread.
 */
package com.velsaro.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXPayInfo;
import com.velsaro.weixin.util.BindXML;
import com.velsaro.weixin.util.WXOrderMustFillRequest;
import com.velsaro.weixin.util.WXOrderSelectiveFillRequest;
import com.velsaro.weixin.util.WXSign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

class PayTest extends WeixinTestBase {

    @Autowired
    private WxGzh wxGzh;

    @Autowired
    private WxXcx wxXcx;

    @Autowired
    private WxInfo wxInfo;

    /**
     * Each call draws a fresh out_trade_no of T plus 20 hex digits from a random UUID, so orders
     * from different tests do not collide on the server; total_fee 1 reads back as 0.01 in the
     * query test.
     */
    private static Map<String, Object> order(String tradeType) {
        Map<String, Object> map = new HashMap<>();
        map.put("out_trade_no", "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        map.put("total_fee", 1);
        map.put("body", "test goods");
        map.put("spbill_create_ip", "127.0.0.1");
        map.put("notify_url", "http://127.0.0.1:9/notify");
        map.put("trade_type", tradeType);
        map.put("product_id", "P1");
        map.put("openid", "oUser1");
        return map;
    }

    /** An order placed through the library and left unpaid. */
    private String placedOrder() {
        Map<String, Object> map = order("APP");
        // The test fails here unless placing returns code 200, so every caller gets an order the
        // server holds.
        assertEquals(200, wxGzh.pay(map, null).get("code"));
        return map.get("out_trade_no").toString();
    }

    /** A paid order: placed through the library, paid through the stand-in's own Java call. */
    private String paidOrder() {
        String outTradeNo = placedOrder();
        // markPaid changes the order's state in the same JVM and also returns the notification
        // XML, which paymentNotificationIsCheckedBySign uses.
        WECHAT.markPaid(outTradeNo);
        return outTradeNo;
    }

    @SuppressWarnings("unchecked")
    private void assertSigned(Object data) {
        // The TreeMap puts keys in ascending order and paySign is removed so it is not signed over
        // itself; the recomputed sign with the pay key must equal it, so the map may hold only
        // signed fields plus paySign.
        SortedMap<String, Object> map = new TreeMap<>((Map<String, Object>) data);
        String paySign = (String) map.remove("paySign");
        assertEquals(WXSign.createSign(map, wxInfo.getPayKey()), paySign);
    }

    private static String decodeQr(BufferedImage image) throws Exception {
        // MultiFormatReader.decode throws NotFoundException when no code is found, which fails the
        // test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
    }

    @Test
    void payGivesWhatEachTradeTypeNeeds() throws Exception {
        // NATIVE returns the QR code as a PNG data URI; the base64 text after the first comma is
        // decoded, and the code's text must be a bizpayurl link.
        ResultDataWrap nativePay = wxGzh.pay(order("NATIVE"), null);
        String uri = nativePay.get("data").toString();
        assertTrue(uri.startsWith("data:image/png;base64,"));
        byte[] png = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
        assertTrue(decodeQr(ImageIO.read(new ByteArrayInputStream(png))).startsWith("weixin://wxpay/bizpayurl?pr="));

        // A solid red 40x40 PNG in a temp file is passed as the logo path, and the resulting code
        // must still decode to the same kind of link.
        File logo = Files.createTempFile("logo", ".png").toFile();
        BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 40);
        ImageIO.write(red, "png", logo);
        uri = wxGzh.pay(order("NATIVE"), logo.getPath()).get("data").toString();
        png = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
        assertTrue(decodeQr(ImageIO.read(new ByteArrayInputStream(png))).startsWith("weixin://wxpay/bizpayurl?pr="));

        // APP returns appid, partnerid, prepayid, package fixed to Sign=WXPay, noncestr and
        // timestamp, all covered by paySign.
        Map<?, ?> app = (Map<?, ?>) wxGzh.pay(order("APP"), null).get("data");
        assertEquals(wxInfo.getGzhAppId(), app.get("appid"));
        assertEquals(wxInfo.getMchid(), app.get("partnerid"));
        assertEquals("Sign=WXPay", app.get("package"));
        assertTrue(app.get("prepayid").toString().startsWith("wx") && app.get("noncestr") != null && app.get("timestamp") != null);
        assertSigned(app);

        // JSAPI wraps the prepay id as prepay_id=... in package and names MD5 as signType.
        Map<?, ?> jsapi = (Map<?, ?>) wxGzh.pay(order("JSAPI"), null).get("data");
        assertTrue(jsapi.get("package").toString().startsWith("prepay_id=wx"));
        assertEquals("MD5", jsapi.get("signType"));
        assertSigned(jsapi);

        String mweb = wxGzh.pay(order("MWEB"), null).get("data").toString();
        // MWEB returns an https link ending in redirect_url set to the configured return URL,
        // URL-encoded as UTF-8.
        assertTrue(mweb.startsWith("https://") && mweb.endsWith("&redirect_url=" + URLEncoder.encode(wxInfo.getReturnUrl(), "UTF-8")), mweb);

        // Placing the same map twice reuses its out_trade_no, so the second call gets code 505
        // with the server's duplicate-number text as data.
        Map<String, Object> twice = order("APP");
        wxGzh.pay(twice, null);
        ResultDataWrap used = wxGzh.pay(twice, null);
        assertEquals(505, used.get("code"));
        assertEquals("商户订单号重复", used.get("data"));
    }

    @Test
    void createWxOrderFillsBlanksAndRefusesWhatIsMissing() throws Exception {
        // The bound request supplies the client IP that fills spbill_create_ip, since the
        // must-fill request returns null for it.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.1.2.3");
        bind(request);
        // Only body and total fee 1 are given and the trade type is null; the result is expected
        // to carry APP, an out_trade_no starting with today's yyyyMMdd date and the configured
        // notify URL.
        WXPayInfo info = wxGzh.createWxOrder(must("test goods", null), selective(null));
        assertEquals("APP", info.getTrade_type());
        assertTrue(info.getOut_trade_no().startsWith(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
        assertEquals(wxInfo.getNotityUrl(), info.getNotify_url());
        assertEquals("10.1.2.3", info.getSpbill_create_ip());
        // The filled WXPayInfo is accepted by pay just as a map is.
        assertEquals(200, wxGzh.pay(info, null).get("code"));

        // A null body is refused, and so is JSAPI, because selective(null) gives no openid.
        assertThrows(Exception.class, () -> wxGzh.createWxOrder(must(null, null), selective(null)));
        assertThrows(Exception.class, () -> wxGzh.createWxOrder(must("test goods", "JSAPI"), selective(null)));
    }

    @Test
    void queryGivesThePaidOrderInWords() {
        String outTradeNo = paidOrder();
        // With null first and the out_trade_no second, the query returns readable _ch fields:
        // total_fee 1 becomes 0.01 and time_end becomes yyyy-MM-dd HH:mm:ss.
        Map<?, ?> data = (Map<?, ?>) wxGzh.queryWXOrderInfo(null, outTradeNo).get("data");
        assertEquals("支付成功", data.get("trade_state_ch"));
        assertEquals(0.01, data.get("total_fee_ch"));
        assertEquals("招商银行(借记卡)", data.get("bank_type_ch"));
        assertTrue(data.get("time_end_ch").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // An unknown order number comes back as code 505 with the server's not-found text as data.
        ResultDataWrap unknown = wxGzh.queryWXOrderInfo(null, "NO-SUCH-ORDER");
        assertEquals(505, unknown.get("code"));
        assertEquals("此交易订单号不存在", unknown.get("data"));
    }

    @Test
    void closedOrderQueriesAsClosed() {
        // The order is placed but left unpaid, then closed by its out_trade_no and queried, and
        // its state must read as closed.
        Map<String, Object> map = order("NATIVE");
        wxGzh.pay(map, null);
        assertEquals(200, wxGzh.closeOrder(map.get("out_trade_no").toString()).get("code"));
        Map<?, ?> data = (Map<?, ?>) wxGzh.queryWXOrderInfo(null, map.get("out_trade_no").toString()).get("data");
        assertEquals("已关闭", data.get("trade_state_ch"));
    }

    @Test
    void refundWithTheCertificateThenQueryIt() {
        String outTradeNo = paidOrder();
        // Refunds the paid order with refund number R plus its order number; the query afterwards
        // must count one refund and list the same refund id under refund_id_0.
        Map<?, ?> refund = (Map<?, ?>) wxGzh.refund(null, outTradeNo, "R" + outTradeNo, 1, 1, null).get("data");
        assertEquals("SUCCESS", refund.get("result_code"));
        assertEquals("原路退回", refund.get("refund_channel_ch"));
        Map<?, ?> query = (Map<?, ?>) wxGzh.queryRefund(null, outTradeNo, null, null).get("data");
        assertEquals("1", query.get("refund_count"));
        assertEquals(refund.get("refund_id"), query.get("refund_id_0"));

        // Refunding an order that was never paid is expected to give code 200, with the refusal
        // inside data as result_code FAIL and err_code TRADE_STATE_ERROR.
        ResultDataWrap refused = wxGzh.refund(null, placedOrder(), "R5", 1, 1, null);
        assertEquals(200, refused.get("code"));
        Map<?, ?> data = (Map<?, ?>) refused.get("data");
        assertEquals("FAIL", data.get("result_code"));
        assertEquals("TRADE_STATE_ERROR", data.get("err_code"));
    }

    @Test
    void downloadBillGivesTheDaysGzipOrTheStandInsMessage() throws Exception {
        String outTradeNo = paidOrder();
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // With today's date the bill is saved to a file whose path ends in .gzip; the unzipped
        // text must contain the paid order's number preceded by a backquote.
        String path = wxGzh.downloadBill(today, null, null).get("data").toString();
        assertTrue(path.endsWith(".gzip"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(path))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("`" + outTradeNo));
        }
        // A date with no bill gives code 505 and the server's No Bill Exist text.
        ResultDataWrap none = wxGzh.downloadBill("20000101", null, null);
        assertEquals(505, none.get("code"));
        assertEquals("No Bill Exist", none.get("data"));
    }

    @Test
    void transfersAndRedPacketsWithTheCertificate() {
        Map<String, Object> transfer = new HashMap<>();
        // System.nanoTime gives each run a different partner_trade_no.
        transfer.put("partner_trade_no", "PT" + System.nanoTime());
        transfer.put("openid", "oUser1");
        transfer.put("amount", 100);
        transfer.put("desc", "refund of fare");
        transfer.put("spbill_create_ip", "127.0.0.1");
        assertEquals(200, wxGzh.transfers(transfer).get("code"));

        // The red packet map carries no bill number, so the library must make one, and the second
        // send within the same second must not reuse it.
        Map<String, Object> redpack = new HashMap<>();
        redpack.put("send_name", "shop");
        redpack.put("re_openid", "oUser1");
        redpack.put("total_amount", 100);
        redpack.put("wishing", "thanks");
        redpack.put("client_ip", "127.0.0.1");
        redpack.put("act_name", "spring");
        redpack.put("remark", "none");
        assertEquals(200, wxGzh.sendredpack(redpack).get("code"));
        redpack.put("re_openid", "oUser2");
        assertEquals(200, wxGzh.sendredpack(redpack).get("code"), "a second red packet in the same second gets its own bill number");
        // The server refuses a total_amount of 30000 with code 505 and its parameter-error text.
        redpack.put("total_amount", 30000);
        ResultDataWrap refused = wxGzh.sendredpack(redpack);
        assertEquals(505, refused.get("code"));
        assertEquals("参数错误", refused.get("data"));
    }

    @Test
    void paymentNotificationIsCheckedBySign() {
        Map<String, Object> map = order("NATIVE");
        wxGzh.pay(map, null);
        String notification = WECHAT.markPaid(map.get("out_trade_no").toString());

        // valiPayLegitimate reads the notification from the bound request's body; a correctly
        // signed one gives SUCCESS and the parsed fields, including the order number.
        bind(new MockHttpServletRequest()).setContent(notification.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> ok = wxGzh.valiPayLegitimate();
        assertEquals("SUCCESS", ok.get("return_code"));
        assertEquals(map.get("out_trade_no"), ok.get("out_trade_no"));

        // Changing total_fee from 1 to 100 without signing again must make the sign check fail
        // with the sign-error text.
        bind(new MockHttpServletRequest()).setContent(notification.replace("<total_fee><![CDATA[1]]>", "<total_fee><![CDATA[100]]>").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> changed = wxGzh.valiPayLegitimate();
        assertEquals("FAIL", changed.get("return_code"));
        assertEquals("签名有误", changed.get("return_msg"));

        // An empty body is answered FAIL, and so is an unsigned FAIL notification, by WxGzh and
        // WxXcx alike.
        bind(new MockHttpServletRequest());
        assertEquals("FAIL", wxGzh.valiPayLegitimate().get("return_code"));

        byte[] unsigned = "<xml><return_code>FAIL</return_code><return_msg>failed</return_msg></xml>".getBytes(StandardCharsets.UTF_8);
        bind(new MockHttpServletRequest()).setContent(unsigned);
        assertEquals("FAIL", wxGzh.valiPayLegitimate().get("return_code"));
        bind(new MockHttpServletRequest()).setContent(unsigned);
        assertEquals("FAIL", wxXcx.valiPayLegitimate().get("return_code"));

        // returnSuccess and returnFail give XML replies that parse back through BindXML to the
        // matching return_code.
        assertEquals("SUCCESS", BindXML.analysisXML(wxGzh.returnSuccess().toString()).get("return_code"));
        assertEquals("FAIL", BindXML.analysisXML(wxGzh.returnFail().toString()).get("return_code"));
    }

    private static WXOrderMustFillRequest must(String body, String tradeType) {
        // Only body and trade type vary and total fee is fixed at 1; out_trade_no, IP and notify
        // URL are null, so createWxOrder must fill them.
        return new WXOrderMustFillRequest() {
            public String setBody() { return body; }
            public String setOutTradeNo() { return null; }
            public int setTotalFee() { return 1; }
            public String setSpbillCreateIp() { return null; }
            public String setNotifyUrl() { return null; }
            public String setTradeType() { return tradeType; }
        };
    }

    private static WXOrderSelectiveFillRequest selective(String openId) {
        // Every optional field is null except openid, which the tests also pass as null.
        return new WXOrderSelectiveFillRequest() {
            public String setDeviceInfo() { return null; }
            public String setDetail() { return null; }
            public String setAttach() { return null; }
            public String setTimeStart() { return null; }
            public String setTimeExpire() { return null; }
            public String setGoodsTag() { return null; }
            public String setProductId() { return null; }
            public String setOpenId() { return openId; }
        };
    }
}

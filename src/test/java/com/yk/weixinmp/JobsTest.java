/*
 * Each test drives the running service over HTTP and judges it by its replies or by lines that the
 * backend and pay processes have printed. Those processes keep bindings and orders in memory for
 * the whole run, so the tests use distinct open ids and fresh order numbers instead of clearing
 * state. The properties point the service's backend and pay URLs at those processes and its notify
 * URL back at the service itself, so a simulated payment calls the service's own /wxPay/callback.
 */
package com.yk.weixinmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;
import com.yk.weixinmp.bean.CommAddBean;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.util.PostUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The jobs, through the service on port 18080 and the stand-ins of stubs/ on 18081 (backend) and 18082 (WeChat Pay),
 * whose calls are logged to target/stubs.log.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18080",
        "backend.server-url=http://localhost:18081/%s", "wx.pay.base-url=http://localhost:18082",
        "wx.pay.notify-url=http://localhost:18080/wxPay/callback"})
class JobsTest {
    // The same file receives the stdout and stderr of the Stubs process. The path is relative to
    // the working directory, like stubs/Stubs.java and stubs/keys, so the tests must run from the
    // project root.
    static final Path LOG = Path.of("target/stubs.log");
    @Resource
    TestRestTemplate rest;
    @Resource
    PostUtil postUtil;
    @Resource
    ServerParam serverParam;

    // Runs once before all tests. It starts a second JVM with the single-file source launcher,
    // passing the ports as arguments, then polls the log every 200 ms until the pay server's start
    // line appears; main starts the backend first, so the backend is up by then. If the process
    // dies, the loop ends instead of hanging.
    @BeforeAll
    static void startStandIns() throws Exception {
        Process standIns = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Stubs.java", "18081", "18082").redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        // The process is destroyed only when the JVM exits, so one instance serves every test.
        Runtime.getRuntime().addShutdownHook(new Thread(standIns::destroy));
        while (standIns.isAlive() && !stubLog().contains("wechatpay stand-in")) {
            Thread.sleep(200);
        }
    }

    // Rereads the whole log on each call. Lines accumulate across tests, so a contains check can
    // also match a line written by an earlier test.
    static String stubLog() throws Exception {
        return Files.readString(LOG);
    }

    // Relative URLs go to the service, because TestRestTemplate is bound to the running server.
    JSONObject get(String url) {
        return JSON.parseObject(rest.getForObject(url, String.class));
    }

    // token weixinmp, timestamp 1, nonce 2: SHA-1 of the three sorted and joined
    static final String SIGNED = "signature=" + DigestUtils.sha1Hex("12weixinmp") + "&timestamp=1&nonce=2";

    // Wraps body in a WeChat-style push from fromUser to gh_mp and posts it as text/xml to /wechat
    // with the given signature query.
    String push(String query, String fromUser, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        return rest.postForObject("/wechat?" + query, new HttpEntity<>("<xml><ToUserName>gh_mp</ToUserName><FromUserName>"
                + fromUser + "</FromUserName>" + body + "</xml>", headers), String.class);
    }

    // The service answers /MP_verify_<x>.txt with x itself, here a1B2.
    @Test
    void domainCheckFileAnswersItsParam() {
        assertEquals("a1B2", rest.getForObject("/MP_verify_a1B2.txt", String.class));
    }

    // A wrong signature gives an empty body, which getForObject turns into null.
    @Test
    void urlCheckEchoesOnlyWhenSigned() {
        assertEquals("hi", rest.getForObject("/wechat?" + SIGNED + "&echostr=hi", String.class));
        assertNull(rest.getForObject("/wechat?signature=0&timestamp=1&nonce=2&echostr=hi", String.class));
    }

    // The reply swaps the users (oText comes back as ToUserName) and starts with a thank-you text,
    // while an unsigned push gets no body at all.
    @Test
    void messageGetsTextReplyOnlyWhenSigned() {
        String reply = push(SIGNED, "oText", "<MsgType>text</MsgType><Content>hello</Content>");
        assertTrue(reply.startsWith("<xml><ToUserName><![CDATA[oText]]></ToUserName><FromUserName><![CDATA[gh_mp]]>"), reply);
        assertTrue(reply.contains("<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[谢谢您的关注"), reply);
        assertNull(push("signature=0&timestamp=1&nonce=2", "oText", "<MsgType>text</MsgType>"));
    }

    // subscribe carries the key as qrscene_ plus the customer id, and SCAN carries the bare id;
    // both must bind, so qrscene_1001 gives customer 1001. Without an EventKey, the reply asks the
    // user to have an administrator scan to bind.
    @Test
    void subscribeOrScanBindsTheFollower() {
        assertTrue(push(SIGNED, "oBind", "<MsgType>event</MsgType><Event>subscribe</Event><EventKey>qrscene_1001</EventKey>")
                .contains("<![CDATA[绑定成功，客户1001]]>"));
        assertTrue(push(SIGNED, "oBind", "<MsgType>event</MsgType><Event>SCAN</Event><EventKey>1002</EventKey>")
                .contains("<![CDATA[绑定成功，客户1002]]>"));
        assertTrue(push(SIGNED, "oNoKey", "<MsgType>event</MsgType><Event>subscribe</Event>").contains("请联系管理员扫码绑定"));
    }

    // Subscribes first, because the backend refuses to unbind an open id that has no binding; the
    // log then shows that the unbind call carried open_id=oLeave.
    @Test
    void unsubscribeUnbinds() throws Exception {
        push(SIGNED, "oLeave", "<MsgType>event</MsgType><Event>subscribe</Event><EventKey>qrscene_7</EventKey>");
        assertTrue(push(SIGNED, "oLeave", "<MsgType>event</MsgType><Event>unsubscribe</Event>").contains("欢迎您最次关注"));
        assertTrue(stubLog().contains("/ClieUserUnBind.ihtm open_id=oLeave"));
    }

    // Calls PostUtil directly. The backend echoes the id in its answer, so errMsg 已记录客户5 shows
    // that id 5 arrived.
    @Test
    void commaddPostsTheBeanAsJson() {
        CommAddBean bean = new CommAddBean();
        bean.setId("5");
        bean.setOpen_id("oComm");
        bean.setMark("note");
        ServerResponseBean answer = postUtil.Commadd(bean);
        assertEquals("OK", answer.getStat());
        assertEquals("已记录客户5", answer.getErrMsg());
    }

    // Nothing is expected to listen on port 1, so postMethod must catch the failure and return its
    // fallback: a null stat and a message saying the server timed out.
    @Test
    void unreachableBackendGivesTheFallback() {
        ServerResponseBean answer = PostUtil.postMethod(new LinkedMultiValueMap<>(), "http://localhost:1/x", new RestTemplate());
        assertNull(answer.getStat());
        assertEquals("服务器超时，请联系管理员", answer.getErrMsg());
    }

    // The amount of 100 and type FEE are fixed; query adds the id or leaves it out.
    JSONObject jsapiOrder(String query) {
        return get("/wxPay/createrOrderJsapi?open_id=oPay&amount=100&description=fee&type=FEE" + query);
    }

    // Places a native order for customer 8 costing 200 and returns its merchant order number from
    // data.
    String nativeOrder() {
        return get("/wxPay/createrOrderNative?id=8&cost=200&mark=qr").getJSONObject("data").getString("out_trade_no");
    }

    // Calls the pay process directly, as a payer would. It pays as oScan unless the order already
    // holds an openid, and its answer reports the status that the service gave to the
    // notification.
    String payAtStandIn(String outTradeNo) {
        return rest.postForObject("http://localhost:18082/stub/pay?openid=oScan&out_trade_no=" + outTradeNo, null, String.class);
    }

    // The prepay id starts with wx, and the service also logs the order to the backend with cost
    // 100 and the same out_trade_no.
    @Test
    void jsapiOrderGivesPayParametersAndLogs() throws Exception {
        JSONObject data = jsapiOrder("&id=7").getJSONObject("data");
        assertTrue(data.getString("package").startsWith("prepay_id=wx"));
        assertTrue(stubLog().contains("/LogAdd.ihtm id=7&type=FEE&cost=100&trad_no=" + data.getString("out_trade_no")));
    }

    // Without an id, the backend answers 缺少id ("missing id"), and the service returns Result.fail
    // with that text, which gives code 201.
    @Test
    void jsapiOrderRefusedByBackendFails() {
        JSONObject result = jsapiOrder("");
        assertEquals(201, result.getIntValue("code"));
        assertEquals("缺少id", result.getString("data"));
    }

    // Leaving out mark gives code 1003.
    @Test
    void nativeOrderGivesCodeUrl() {
        assertTrue(get("/wxPay/createrOrderNative?id=8&cost=200&mark=qr").getJSONObject("data")
                .getString("code_url").startsWith("weixin://wxpay/bizpayurl"));
        assertEquals(1003, get("/wxPay/createrOrderNative?id=8&cost=200").getIntValue("code"));
    }

    // The order stays NOTPAY until it is paid through the pay process; note that the query
    // parameter is spelled outTradNo.
    @Test
    void queryShowsTradeStateBeforeAndAfterPayment() {
        String outTradeNo = nativeOrder();
        assertEquals("NOTPAY", get("/wxPay/queryOrderNative?outTradNo=" + outTradeNo).getJSONObject("data").getString("trade_state"));
        payAtStandIn(outTradeNo);
        assertEquals("SUCCESS", get("/wxPay/queryOrderNative?outTradNo=" + outTradeNo).getJSONObject("data").getString("trade_state"));
    }

    // Closing an open order succeeds. For an unknown order the pay API answers 404, and the
    // service passes that on as Result code 404 with 关闭失败.
    @Test
    void closeOrder() {
        assertEquals("关闭成功", get("/wxPay/closeOrderNative?outTradNo=" + nativeOrder()).getString("data"));
        JSONObject unknown = get("/wxPay/closeOrderNative?outTradNo=unknown");
        assertEquals(404, unknown.getIntValue("code"));
        assertEquals("关闭失败", unknown.getString("message"));
    }

    // Paying a JSAPI order makes the pay process post a signed, encrypted notification to
    // /wxPay/callback. The service records the receipt with mark as type and id joined (FEE_7) and
    // a tran_id that starts with 4200, then answers 200.
    @Test
    void notificationReachesReceAdd() throws Exception {
        String outTradeNo = jsapiOrder("&id=7").getJSONObject("data").getString("out_trade_no");
        assertTrue(payAtStandIn(outTradeNo).contains("\"notify_status\":200"));
        assertTrue(stubLog().contains("/ReceAdd.ihtm id=7&open_id=oPay&cost=100&mark=FEE_7&type=FEE&trad_no=" + outTradeNo + "&tran_id=4200"));
        // serverParam is the same bean the service reads, so pointing it at a dead port makes
        // recording fail for this one payment, and the notification must then get 500. The URL is
        // restored before the assertion, so a failed check does not leave the dead port for later
        // tests.
        serverParam.setServerUrl("http://localhost:1/%s");
        String unrecorded = payAtStandIn(nativeOrder());
        serverParam.setServerUrl("http://localhost:18081/%s");
        assertTrue(unrecorded.contains("\"notify_status\":500"), unrecorded);
    }

    // Only the serial and signature headers are sent; the serial is the platform certificate's
    // own, in hex, but the signature is 256 zero bytes, so the callback must refuse with 500.
    @Test
    void notificationWithBadSignatureIsRefused() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Wechatpay-Serial", PemUtil.loadCertificate(Files.newInputStream(Path.of("stubs/keys/platform_cert.pem")))
                .getSerialNumber().toString(16));
        headers.set("Wechatpay-Signature", Base64.getEncoder().encodeToString(new byte[256]));
        assertEquals(500, rest.postForEntity("/wxPay/callback", new HttpEntity<>("{}", headers), String.class).getStatusCodeValue());
    }
}

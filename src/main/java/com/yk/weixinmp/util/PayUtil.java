/*
 * Calls WeChat Pay API v3 as a merchant. Spring runs init after injection, and it must run before
 * any other method: it loads the merchant private key and one platform certificate from files and
 * builds an HTTP client that signs each request. Orders go through newOrder, which fills the
 * common body with a fresh out_trade_no, then through placeOrder, post and execute; query and
 * close reuse execute and post directly. Incoming payment notifications are checked by signVerify
 * against the same certificate and opened by decryptOrder with the API v3 key. The key, the
 * verifier and the client are built once and shared by every call.
 */
package com.yk.weixinmp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wechat.pay.contrib.apache.httpclient.WechatPayHttpClientBuilder;
import com.wechat.pay.contrib.apache.httpclient.auth.CertificatesVerifier;
import com.wechat.pay.contrib.apache.httpclient.auth.PrivateKeySigner;
import com.wechat.pay.contrib.apache.httpclient.auth.Verifier;
import com.wechat.pay.contrib.apache.httpclient.auth.WechatPay2Validator;
import com.wechat.pay.contrib.apache.httpclient.util.AesUtil;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 微信支付 API v3
 */
@Component
public class PayUtil {

    @Value("${wx.pay.base-url}")
    String baseUrl;
    @Value("${wx.pay.appid}")
    String appid;
    @Value("${wx.pay.mchid}")
    String mchid;
    @Value("${wx.pay.merchant-serial-number}")
    String merchantSerialNumber;
    @Value("${wx.pay.private-key-path}")
    String privateKeyPath;
    @Value("${wx.pay.platform-cert-path}")
    String platformCertPath;
    /**
     * The merchant's API v3 secret; here it serves only decryptOrder.
     */
    @Value("${wx.pay.api-v3-key}")
    String apiV3Key;
    /**
     * Sent in every order body as the address that WeChat Pay posts the payment notification to.
     */
    @Value("${wx.pay.notify-url}")
    String notifyUrl;

    /**
     * These three are null until init has run and are only read afterwards.
     */
    private PrivateKey merchantPrivateKey;
    private Verifier verifier;
    private CloseableHttpClient httpClient;

    /**
     * Both files are read as PEM, and the try closes both streams even when parsing throws. An
     * exception here fails bean creation, so the application does not start without readable key
     * and certificate files.
     */
    @PostConstruct
    public void init() throws IOException {
        try (InputStream key = Files.newInputStream(Paths.get(privateKeyPath));
             InputStream cert = Files.newInputStream(Paths.get(platformCertPath))) {
            merchantPrivateKey = PemUtil.loadPrivateKey(key);
            verifier = new CertificatesVerifier(Collections.singletonList(PemUtil.loadCertificate(cert)));
        }
        // The builder attaches the merchant id, the certificate serial and the private key, so
        // each request carries a signed Authorization header. The validator is built on the loaded
        // platform certificate.
        httpClient = WechatPayHttpClientBuilder.create()
                .withMerchant(mchid, merchantSerialNumber, merchantPrivateKey)
                .withValidator(new WechatPay2Validator(verifier))
                .build();
    }

    /**
     * JSAPI 下单，返回网页调起支付的参数和商户订单号
     */
    public Map<String, String> createrOrderJsapi(String openId, long amount, String description, String attach) throws IOException {
        JSONObject order = newOrder(description, attach, amount);
        order.put("payer", new JSONObject().fluentPut("openid", openId));
        // placeOrder throws on any status other than 200, so prepay_id is only read from a
        // successful answer.
        String prepayId = placeOrder("/v3/pay/transactions/jsapi", order).getString("prepay_id");
        Map<String, String> map = new HashMap<>();
        map.put("appId", appid);
        // Seconds since the epoch, as text.
        map.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        // A 32-character hex nonce: a random UUID with its dashes removed.
        map.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        map.put("package", "prepay_id=" + prepayId);
        map.put("signType", "RSA");
        // The signed text is appId, timeStamp, nonceStr and package, each followed by a newline,
        // the last one included; signType is left out. For example, appid wxA, time 1000, nonce n1
        // and prepay id p give "wxA\n1000\nn1\nprepay_id=p\n".
        String message = appid + "\n" + map.get("timeStamp") + "\n" + map.get("nonceStr") + "\n" + map.get("package") + "\n";
        // PrivateKeySigner signs with SHA256withRSA under the merchant key and returns the
        // signature Base64-encoded, which is what signType RSA names.
        map.put("paySign", new PrivateKeySigner(merchantSerialNumber, merchantPrivateKey)
                .sign(message.getBytes(StandardCharsets.UTF_8)).getSign());
        // paySign does not cover this value; it only travels back to the caller in the same map.
        map.put("out_trade_no", order.getString("out_trade_no"));
        return map;
    }

    /**
     * Native 下单，返回二维码链接 code_url 和商户订单号
     */
    public JSONObject createrOrderNative(String attach, Integer total, String description) throws IOException {
        // total is unboxed when it is widened to long, so a null total throws NullPointerException
        // before any request is sent.
        JSONObject order = newOrder(description, attach, total);
        // The answer object is changed in place and returned with the locally generated
        // out_trade_no added next to code_url.
        return placeOrder("/v3/pay/transactions/native", order).fluentPut("out_trade_no", order.getString("out_trade_no"));
    }

    /**
     * Returns the raw JSON body whatever the status, so an unknown order comes back as its error
     * JSON and not as an exception; parsing and checks are left to the caller. outTradeNo goes
     * into the path without URL encoding.
     */
    public String queryOrderNative(String outTradeNo) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpGet(
                baseUrl + "/v3/pay/transactions/out-trade-no/" + outTradeNo + "?mchid=" + mchid))) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 关闭订单，成功时微信支付返回 204
     */
    public int closeOrderNative(String outTradeNo) throws IOException {
        // Only mchid goes in the body. The status code alone is returned and any error body is
        // dropped, so callers judge the result by the number; for example, the tests expect an
        // unknown order to surface as code 404.
        try (CloseableHttpResponse response = post("/v3/pay/transactions/out-trade-no/" + outTradeNo + "/close",
                new JSONObject().fluentPut("mchid", mchid))) {
            return response.getStatusLine().getStatusCode();
        }
    }

    /**
     * 用平台证书验证通知的签名
     */
    public boolean signVerify(String serial, String message, String signature) {
        // message must be byte for byte the text that was signed, that is, the timestamp, nonce
        // and raw body of the notification, each followed by a newline, or verification fails.
        // serial selects the certificate.
        return verifier.verify(serial, message.getBytes(StandardCharsets.UTF_8), signature);
    }

    /**
     * 用 APIv3 密钥解密通知的 resource
     */
    public String decryptOrder(String body) throws IOException {
        // body must be notification JSON with a resource object; when resource is missing, the
        // getString calls below act on null and throw NullPointerException.
        JSONObject resource = JSON.parseObject(body).getJSONObject("resource");
        try {
            // AES-GCM with the API v3 key as raw UTF-8 bytes, so the key must be 32 bytes long.
            // The nonce and associated data are also used as UTF-8 bytes, and the ciphertext is
            // Base64. A wrong key or altered text fails the tag check and surfaces as an
            // IOException.
            return new AesUtil(apiV3Key.getBytes(StandardCharsets.UTF_8)).decryptToString(
                    resource.getString("associated_data").getBytes(StandardCharsets.UTF_8),
                    resource.getString("nonce").getBytes(StandardCharsets.UTF_8),
                    resource.getString("ciphertext"));
        } catch (GeneralSecurityException e) {
            throw new IOException("解密失败", e);
        }
    }

    /**
     * Builds the body shared by both order kinds; JSAPI adds payer afterwards. out_trade_no is a
     * new 32-character hex UUID on every call, so calling again creates a new order and does not
     * repeat the old one.
     */
    private JSONObject newOrder(String description, String attach, long total) {
        JSONObject order = new JSONObject();
        order.put("appid", appid);
        order.put("mchid", mchid);
        order.put("description", description);
        order.put("out_trade_no", UUID.randomUUID().toString().replace("-", ""));
        order.put("notify_url", notifyUrl);
        order.put("attach", attach);
        // amount.total is passed through unchanged, and no currency is set.
        order.put("amount", new JSONObject().fluentPut("total", total));
        return order;
    }

    /**
     * The whole body is read before the status is checked so that a failure message can include
     * it; the try closes the response either way.
     */
    private JSONObject placeOrder(String path, JSONObject order) throws IOException {
        try (CloseableHttpResponse response = post(path, order)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only exactly 200 counts as success; 204 and any other 2xx code also throw.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("下单失败：" + body);
            }
            return JSON.parseObject(body);
        }
    }

    private CloseableHttpResponse post(String path, JSONObject body) throws IOException {
        HttpPost post = new HttpPost(baseUrl + path);
        // The body goes out as UTF-8 application/json, and the client signs it on the way out.
        post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    /**
     * Adds Accept to every call. The caller owns the returned response and must close it, which
     * every try block above does.
     */
    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        request.addHeader("Accept", "application/json");
        return httpClient.execute(request);
    }
}

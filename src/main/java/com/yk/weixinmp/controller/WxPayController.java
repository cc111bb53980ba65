/*
 * Serves the WeChat Pay endpoints: a verification-file echo, JSAPI and Native order creation,
 * order query, order close, and the signed payment notification callback. All calls to the payment
 * service go through PayUtil. The JSAPI creation and the callback then report to the business
 * backend through PostUtil. A backend stat other than "OK" turns the endpoint's answer into a
 * failure. The callback splits the decrypted attach on underscores, which matches the
 * underscore-joined type and id that the creation endpoints pass to PayUtil.
 */
package com.yk.weixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yk.weixinmp.bean.DecryptBean;
import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.result.Result;
import com.yk.weixinmp.util.PayUtil;
import com.yk.weixinmp.util.PostUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cross-origin calls are allowed from a single local origin, and browsers may cache the preflight
 * answer for 3600 seconds.
 */
@CrossOrigin(origins = "http://127.0.0.1:9000", maxAge = 3600)
@RestController
public class WxPayController {
    private static final Logger log = LoggerFactory.getLogger(WxPayController.class);
    @Resource
    PostUtil postUtil;
    @Resource
    PayUtil payUtil;

    /**
     * 创建公众号验证路由
     * @param param
     * @return
     */
    @GetMapping(value = "/MP_verify_{param}.txt")
    public String mpVerify(@PathVariable String param) {
        // Echoes the path segment as the response body, so a request for MP_verify_X.txt returns
        // X.
        return param;
    }

    /**
     * 创建订单
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/wxPay/createrOrderJsapi")
    public Result createrOrderJsapi(String open_id, long amount, String description, String id, String type) {

        // All values are bound from the query string. Because amount is a primitive long, a
        // missing or non-numeric amount makes binding fail before this body runs.
        log.info("open_id：{},amount：{}，description{}，type：{}，id：{}", open_id, amount, description, type, id);
        Map<String, String> payParams = null;
        try {
            // Type and id are joined with an underscore, so type "A" and id "7" give "A_7". The
            // callback later splits this shape apart.
            payParams = payUtil.createrOrderJsapi(open_id, amount, description, type + "_" + id);
            log.info("id：{},type:{},金额：{},订单号：{}", id, type, amount + "", payParams.get("out_trade_no"));
            // The generated out_trade_no is recorded with id, type and the amount as a string. The
            // payment parameters reach the client only if this record succeeds.
            ServerResponseBean serverResponseBean = postUtil.LogAdd(id, type, amount + "", payParams.get("out_trade_no"));
            log.info("通知结果{}", serverResponseBean);
            if (serverResponseBean.getStat().equals("OK")) {
                return Result.ok(payParams);
            } else {
                return Result.fail(serverResponseBean.getErrMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, whether from PayUtil, PostUtil or a null stat, ends in the same
            // generic failure message.
            return Result.fail("服务器超时，请联系管理员");
        }
    }

    /**
     * 生成二维码
     *
     * @param id   业务id
     * @param cost 费用
     * @param mark 描述
     */
    @GetMapping(value = "/wxPay/createrOrderNative")
    public Result createrOrderNative(String id, Integer cost, String mark) {
        // Every parameter is required. If any is null, the answer is code 1003 and the payment
        // service is never contacted.
        if (id != null && cost != null && mark != null) {
            try {
                //发往微信服务器
                JSONObject jsonObject = payUtil.createrOrderNative("BUSI_" + id, cost, mark);
                log.info("生成付款二维码id:{},cost:{},mark:{},返回结果{}", id, cost, mark, jsonObject);
                return Result.ok(jsonObject);
            } catch (Exception e) {
                return Result.fail(e);
            }
        } else {
            return Result.build(1003, "参数请求有误");
        }
    }

    /**
     * 查询订单
     */
    @GetMapping(value = "/wxPay/queryOrderNative")
    public Result queryOrderNative(String outTradNo) {
        try {
            // The raw query result is parsed as JSON. A PayUtil error and a parse error both fall
            // through to the failure below.
            JSONObject jsonObject = JSONObject.parseObject(payUtil.queryOrderNative(outTradNo));
            log.info("查询订单号outTradNo：{},返回结果{}", outTradNo, jsonObject);
            return Result.ok(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.fail("获取失败");
    }

    /**
     * 验签 解密
     *
     * @param request
     */
    @PostMapping(value = "/wxPay/callback")
    public ResponseEntity<Map> callback(HttpServletRequest request) {
        // These notification headers, together with the body, make up the message whose signature
        // is checked.
        String Timestamp = request.getHeader("Wechatpay-Timestamp");
        String Nonce = request.getHeader("Wechatpay-Nonce");
        String Signature = request.getHeader("Wechatpay-Signature");
        String Serial = request.getHeader("Wechatpay-Serial");
        Map<String, String> map = new HashMap<>();
        try {
            BufferedReader br = request.getReader();
            String str = null;
            //body 值
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so the body is rebuilt as a single line.
            while ((str = br.readLine()) != null) {
                builder.append(str);
            }

            // 签名的验证串 - 应答时间戳\n应答随机串\n应答报文主体\n 验证签名前提 数字签名 serial
            StringBuilder signStr = new StringBuilder();
            signStr.append(Timestamp).append("\n");
            signStr.append(Nonce).append("\n");
            // The string to verify is timestamp, nonce and body, each followed by "\n", in that
            // order.
            signStr.append(builder).append("\n");

            boolean verify = payUtil.signVerify(Serial, signStr.toString(), Signature);
            // When verification fails, the answer is 500 and decryption and the backend push are
            // skipped.
            if (!verify) {
                map.put("code", "500");
                map.put("message", "测试数据支付失败");
                log.info("签名验证失败{}", builder);
                return new ResponseEntity(map, HttpStatus.INTERNAL_SERVER_ERROR);
            }
            log.info("boby内容{}", builder);
            // Decryption happens only after the signature has been accepted.
            str = payUtil.decryptOrder(builder.toString());
            log.info("解密{}", str);
            //解密为对象
            DecryptBean decryptBean = JSON.parseObject(str, DecryptBean.class);
            log.info("解密转实体 {}", decryptBean);
            //发送通知
            String attach = decryptBean.getAttach();
            // Worked example: "A_7" gives type A and id 7. "7" has one part, so it gives id 7 and
            // type BUSI. "A_B_7" has three parts, so it also takes the else branch, giving id "A"
            // and type BUSI.
            String[] attaches = attach.split("_");
            String id = "";
            String type = attaches[0];
            if (attaches.length == 2) {
                id = attaches[1];
            } else {
                id = type;
                type = "BUSI";
            }
            // Forwards the payer openid, total amount, full attach, out_trade_no, transaction id
            // and the resolved type to the backend.
            ServerResponseBean serverResponseBean = postUtil.ReceAdd(id, decryptBean.getPayer().getOpenid(), decryptBean.getAmount().getTotal(), decryptBean.getAttach(), decryptBean.getOut_trade_no(), decryptBean.getTransaction_id(), type);
            log.info("推送结果{}", serverResponseBean);
            // A backend push other than "OK" makes the notification answer 500.
            if (!"OK".equals(serverResponseBean.getStat())) {
                map.put("code", "500");
                map.put("message", "推送失败");
                return new ResponseEntity(map, HttpStatus.INTERNAL_SERVER_ERROR);
            }
            // On success, the answer is 200 with an empty map as the body.
            return new ResponseEntity(map, HttpStatus.OK);
        } catch (IOException e) {
            // Only IOException is caught here. Other runtime exceptions leave the method uncaught.
            log.error("异常{}", e);
        }
        map.put("code", "500");
        map.put("message", "io异常");
        return new ResponseEntity(map, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * 关闭订单
     *
     * @param outTradNo
     * @throws Exception
     */
    @GetMapping(value = "/wxPay/closeOrderNative")
    public Result closeOrderNative(String outTradNo) throws Exception {
        // PayUtil returns an HTTP status. Only 204 No Content counts as closed, and any other
        // status becomes the Result code.
        int i = payUtil.closeOrderNative(outTradNo);
        if (i == HttpStatus.NO_CONTENT.value()) {
            return Result.ok("关闭成功");
        }
        return Result.build(i, "关闭失败");
    }
}

/*
 * Acts as the WeChat Official Account server endpoint. GET checks the configured token signature
 * and echoes echostr to confirm the server. POST checks the same signature from the query string,
 * parses the XML message into a map and answers with passive text-reply XML built by WeChatUtil.
 * Subscribe and scan events carrying a scene key bind the sender to a client through PostUtil, and
 * unsubscribe unbinds them. Every other message gets a fixed or default text.
 */
package com.yk.weixinmp.controller;

import com.yk.weixinmp.bean.ServerResponseBean;
import com.yk.weixinmp.bean.WeChatContent;
import com.yk.weixinmp.bean.WxMpProperties;
import com.yk.weixinmp.util.PostUtil;
import com.yk.weixinmp.util.WeChatUtil;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WxPortalController {
    private static final Logger log = LoggerFactory.getLogger(WxPortalController.class);
    /**
     * Supplies the token that both routes use for signature checks.
     */
    @Resource
    WxMpProperties wxMpProperties;
    @Resource
    PostUtil postUtil;

    /**
     * 微信验证路由
     *
     * @param signature 微信加密签名
     * @param timestamp 时间戳
     * @param nonce     随机数
     * @param echostr   随机字符串
     * @return
     */
    @GetMapping(value = "wechat")
    public String validate(@RequestParam(value = "signature", required = true) String signature,
                           @RequestParam(value = "timestamp", required = true) String timestamp,
                           @RequestParam(value = "nonce", required = true) String nonce,
                           @RequestParam(value = "echostr", required = true) String echostr) {

        log.info("\n接收到来自微信服务器的认证消息：[{}, {}, {}, {}]", signature, timestamp, nonce, echostr);
        // Answers with echostr only when the signature matches. Otherwise the body is null.
        return WeChatUtil.checkSignature(
                signature, timestamp, nonce, wxMpProperties.getToken()) ? echostr : null;
    }

    /**
     * 推送消息路由
     *
     * @param request
     * @return
     */
    @PostMapping(value = "wechat")
    public String processMsg(HttpServletRequest request) {
        String respXml = null;
        try {
            String signature = request.getParameter("signature");
            String timestamp = request.getParameter("timestamp");
            String nonce = request.getParameter("nonce");
            // A missing or mismatched signature ends with an empty reply, and the body is never
            // parsed.
            if (signature == null || timestamp == null || nonce == null
                    || !WeChatUtil.checkSignature(signature, timestamp, nonce, wxMpProperties.getToken())) {
                log.info("消息签名校验未通过：[{}, {}, {}]", signature, timestamp, nonce);
                return "";
            }
            // Turns the XML body into a flat map of element name to text.
            Map<String, String> requestMap = WeChatUtil.parseXml(request);
            log.info("调用parseXml方法解析请求消息{}", requestMap);

            // 消息类型
            String msgType = requestMap.get("MsgType");
            log.info("消息类型{}", msgType);
            String mes = null; //待回复消息

            // A message without MsgType throws here and ends in the catch with an empty reply. All
            // six ordinary message types get the same text.
            if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_TEXT)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_IMAGE)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_VOICE)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_VIDEO)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_LOCATION)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_LINK)) {
                String respContent = "谢谢您的关注，有问题请联系管理员";
                respXml = WeChatUtil.sendTextMsg(requestMap, respContent);
            } else if (msgType.equals(WeChatContent.REQ_MESSAGE_TYPE_EVENT)) { //事件推送
                String eventType = requestMap.get("Event"); // 事件类型
                String eventKey = requestMap.get("EventKey"); //事件KEY值 赋值二维码
                String fromUserName = requestMap.get("FromUserName"); //事件用户
                if (eventKey != null) {
                    // Strips the subscribe-scene prefix, so "qrscene_42" becomes "42". Scan events
                    // arrive without it, so the key passes through unchanged.
                    eventKey = eventKey.replace("qrscene_", "");
                }

                // 订阅
                if (eventType.equals(WeChatContent.EVENT_TYPE_SUBSCRIBE)) {
                    // A subscribe with no scene key, or with an empty one, skips binding and only
                    // prompts the user.
                    if (eventKey != null && !eventKey.isEmpty()) {
                        //绑定到指定客户
                        ServerResponseBean serverResponseBean = postUtil.ClieUserBind(eventKey, fromUserName);
                        log.info("id{},fromUserName：{}，关注结果{}", eventKey, fromUserName, serverResponseBean);
                        // The backend's errMsg is sent back to the user as the reply text.
                        respXml = WeChatUtil.sendTextMsg(requestMap, serverResponseBean.getErrMsg());
                    } else {
                        respXml = WeChatUtil.sendTextMsg(requestMap, "请联系管理员扫码绑定，谢谢关注");
                    }
                }
                // 取消订阅
                else if (eventType.equals(WeChatContent.EVENT_TYPE_UNSUBSCRIBE)) {
                    //取消关注取消绑定
                    ServerResponseBean clieuserunbind = postUtil.Clieuserunbind(fromUserName);
                    log.info("{}取消关注{}", eventType, clieuserunbind);
                    respXml = WeChatUtil.sendTextMsg(requestMap, "欢迎您最次关注");
                }
                // 扫描带参数二维码事件
                else if (eventType.equals(WeChatContent.EVENT_TYPE_SCAN)) {
                    //二维码绑定到指定客户
                    ServerResponseBean serverResponseBean = postUtil.ClieUserBind(eventKey, fromUserName);
                    log.info("id{},fromUserName{}，关注结果{}", eventKey, fromUserName, serverResponseBean);
                    respXml = WeChatUtil.sendTextMsg(requestMap, serverResponseBean.getErrMsg());
                }
                // 上报地理位置事件
                else if (eventType.equals(WeChatContent.EVENT_TYPE_LOCATION)) {

                }
                // 自定义菜单点击事件
                else if (eventType.equals(WeChatContent.EVENT_TYPE_CLICK)) {
                }
            }
            // Nothing above assigns mes, so this always picks the default text.
            mes = mes == null ? "谢谢关注，正在努力搬砖" : mes;
            // Reached only when no branch produced a reply, such as location, click, other events
            // or an unknown MsgType.
            if (respXml == null) {
                respXml = WeChatUtil.sendTextMsg(requestMap, mes);
            }
            return respXml;
        } catch (Exception e) {
            // Any exception, including a missing Event on an event message, yields an empty reply.
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Static helpers for the WeChat official-account callback: check the signature of a push, read its
 * XML body into a map from tag names to texts, and build a passive text reply from that map. A
 * caller checks the signature first, then parses, then replies with the parsed map, whose
 * FromUserName and ToUserName the reply needs.
 */
package com.yk.weixinmp.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeChatUtil {

    /**
     * 校验签名：token、timestamp、nonce 字典序排序拼接后 SHA-1
     */
    public static boolean checkSignature(String signature, String timestamp, String nonce, String token) {
        // A null among the three makes the sort throw NullPointerException. sha1Hex yields
        // lowercase hex and equals is case-sensitive, so a signature in uppercase hex never
        // matches.
        String[] arr = {token, timestamp, nonce};
        Arrays.sort(arr);
        return DigestUtils.sha1Hex(String.join("", arr)).equals(signature);
    }

    /**
     * 解析微信推送的 XML，根元素的子元素放入 Map
     */
    public static Map<String, String> parseXml(HttpServletRequest request) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Only direct children of the root are read. A nested element yields its parent's whole
        // text content, and a repeated tag keeps its last value.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(request.getInputStream()).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    /**
     * 被动回复文本消息
     */
    public static String sendTextMsg(Map<String, String> requestMap, String content) {
        // Swaps sender and receiver, so the reply goes to the user who wrote and comes from the
        // account; CreateTime is in seconds.
        return "<xml><ToUserName><![CDATA[" + requestMap.get("FromUserName") + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + requestMap.get("ToUserName") + "]]></FromUserName>"
                + "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
                + "<MsgType><![CDATA[text]]></MsgType>"
                + "<Content><![CDATA[" + content + "]]></Content></xml>";
    }
}

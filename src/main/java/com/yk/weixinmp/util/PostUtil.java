/*
 * Sends records to a remote server by HTTP POST, one endpoint per public method, and returns the
 * server's reply as a ServerResponseBean. Each method builds the endpoint URL by substituting a
 * page name into the format string from the injected ServerParam. Commadd posts its bean directly;
 * the other four methods build a form map and share postMethod, which turns any failure into a
 * default error response.
 */
package com.yk.weixinmp.util;

import com.yk.weixinmp.bean.CommAddBean;
import com.yk.weixinmp.bean.ServerParam;
import com.yk.weixinmp.bean.ServerResponseBean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class PostUtil {

    /**
     * Static so that the static postMethod can log failures too.
     */
    private final static Logger log = LoggerFactory.getLogger(PostUtil.class);

    @Resource
    RestTemplate restTemplate;
    @Resource
    ServerParam serverParam;

    public ServerResponseBean Commadd(CommAddBean commAddBean) {
        String url = String.format(serverParam.getServerUrl(), "CommAdd.ihtm");

        // Unlike the form-based methods, this call has no try/catch, so a failed request throws to
        // the caller instead of returning an error bean.
        ResponseEntity<ServerResponseBean> responseEntity = restTemplate.postForEntity(url, commAddBean, ServerResponseBean.class);
        return responseEntity.getBody();
    }
    public ServerResponseBean ClieUserBind(String id, String openId) {
        // LinkedMultiValueMap keeps insertion order, so fields are encoded in the order they are
        // added.
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("id", id);
        postParameters.add("open_id", openId);
        String url = String.format(serverParam.getServerUrl(), "ClieUserBind.ihtm");

        return postMethod(postParameters, url, restTemplate);
    }

    public ServerResponseBean LogAdd(String id, String type,String cost,String trad_no) {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();

        postParameters.add("id", id);
        postParameters.add("type", type);
        postParameters.add("cost", cost);
        postParameters.add("trad_no", trad_no);

        String url = String.format(serverParam.getServerUrl(), "LogAdd.ihtm");

        return postMethod(postParameters, url, restTemplate);
    }


    public ServerResponseBean ReceAdd(String id,String openId,Integer cost,String mark,String trad_no,String tran_id,String type) {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();

        postParameters.add("id", id);
        postParameters.add("open_id", openId);//微信id，切记openid
        postParameters.add("cost", cost);
        postParameters.add("mark", mark);
        postParameters.add("type", type);
        postParameters.add("trad_no", trad_no);
        postParameters.add("tran_id", tran_id);

        String url = String.format(serverParam.getServerUrl(), "ReceAdd.ihtm");
        // Logs the full parameter map before sending, so the pushed payment data is recorded even
        // if the request then fails.
        log.info("支付推送{}",postParameters);

        return postMethod(postParameters, url, restTemplate);
    }


    public ServerResponseBean Clieuserunbind(String openId)
    {
        MultiValueMap<String, Object> postParameters = new LinkedMultiValueMap<>();
        postParameters.add("open_id", openId);
        String url = String.format(serverParam.getServerUrl(), "ClieUserUnBind.ihtm");

        return postMethod(postParameters, url, restTemplate);
    }

    /**
     * Posts the parameters as a form; if the request fails, a response
     * carrying a timeout error message is returned instead.
     **/
    public static ServerResponseBean postMethod(MultiValueMap<String, Object> postParameters, String url, RestTemplate restTemplate) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(postParameters, headers);
        // Pre-built as the fallback; it is replaced only when postForObject returns normally.
        ServerResponseBean serverResponseBean = new ServerResponseBean();
        serverResponseBean.setErrMsg("服务器超时，请联系管理员");
        try {
            serverResponseBean = restTemplate.postForObject(url, httpEntity, ServerResponseBean.class);
        }  catch (Exception e) {
            // Passing the exception as the final argument makes SLF4J log its stack trace after
            // filling the single placeholder with the URL.
            log.error("请求{}失败", url, e);
            // keep the default error response
        }
        return serverResponseBean;
    }

}

package com.yk.weixinmp.bean;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 业务后台地址，%s 为接口文件名
 */
@Data
@Component
@ConfigurationProperties(prefix = "backend")
public class ServerParam {
    private String serverUrl;
}

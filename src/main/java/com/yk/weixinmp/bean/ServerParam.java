/*
 * Binds backend.server-url into serverUrl, which the tests give as a format with %s and change at
 * runtime through its setter.
 */
package com.yk.weixinmp.bean;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "backend")
public class ServerParam {
    private String serverUrl;
}

package com.yk.weixinmp.bean;

import lombok.Data;

/**
 * 业务后台的应答
 */
@Data
public class ServerResponseBean {
    private String stat;
    private String errMsg;
}

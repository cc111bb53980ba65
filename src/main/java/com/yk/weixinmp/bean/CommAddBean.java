package com.yk.weixinmp.bean;

import lombok.Data;

/**
 * CommAdd.ihtm 的请求体
 */
@Data
public class CommAddBean {
    private String id;
    private String open_id;
    private String mark;
}

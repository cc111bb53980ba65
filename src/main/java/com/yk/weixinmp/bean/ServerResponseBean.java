/*
 * Backend reply made of a stat flag and an errMsg text.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class ServerResponseBean {
    private String stat;
    private String errMsg;
}

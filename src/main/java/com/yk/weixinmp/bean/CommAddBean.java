/*
 * Carries an id, an open_id and a mark; Lombok @Data generates the accessors.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class CommAddBean {
    private String id;
    private String open_id;
    private String mark;
}

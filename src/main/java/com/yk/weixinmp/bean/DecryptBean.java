/*
 * Typed view of a decrypted payment notification, keeping only attach, both order numbers,
 * payer.openid and amount.total; Lombok @Data supplies the accessors.
 */
package com.yk.weixinmp.bean;

import lombok.Data;

@Data
public class DecryptBean {
    private String attach;
    private String out_trade_no;
    private String transaction_id;
    private Payer payer;
    private Amount amount;

    @Data
    public static class Payer {
        private String openid;
    }

    @Data
    public static class Amount {
        private Integer total;
    }
}

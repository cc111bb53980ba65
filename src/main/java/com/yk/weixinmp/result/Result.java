/*
 * ok always gives code 200, and fail gives 201 with its argument still placed in data, such as an
 * error text; build sets any code and message and leaves data null.
 */
package com.yk.weixinmp.result;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 统一返回结果
 */
@Data
@AllArgsConstructor
public class Result<T> {
    private Integer code;
    private String message;
    private T data;

    public static <T> Result<T> ok(T data) {
        return new Result<>(200, "成功", data);
    }

    public static <T> Result<T> fail(T data) {
        return new Result<>(201, "失败", data);
    }

    public static <T> Result<T> build(Integer code, String message) {
        return new Result<>(code, message, null);
    }
}

/*
 * Holds the JSON reply of the web-authorization token and mini-program session calls, with fields
 * named after the reply keys; Lombok @Data generates accessors, equals and toString.
 */
package com.velsaro.weixin.entity;

import lombok.Data;

/**
 * 微信网页授权 / 小程序登录返回信息 (sns/oauth2/access_token, sns/jscode2session)
 */
@Data
public class WXAuthorization {
    private String access_token;
    private Integer expires_in;
    private String refresh_token;
    private String openid;
    private String scope;
    private String unionid;
    private String session_key;
    /**
     * Boxed, like expires_in, so a reply without this key leaves it null instead of 0.
     */
    private Integer errcode;
    private String errmsg;
}

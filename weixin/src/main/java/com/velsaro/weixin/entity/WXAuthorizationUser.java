/*
 * Holds a user profile from the user-info calls, with field names matching the reply keys so they
 * bind directly; Lombok supplies the accessors.
 */
package com.velsaro.weixin.entity;

import java.util.List;

import lombok.Data;

/**
 * 微信用户信息 (sns/userinfo, cgi-bin/user/info)
 */
@Data
public class WXAuthorizationUser {
    private String openid;
    private String nickname;
    /**
     * Boxed, like subscribe, so a missing key stays null instead of becoming 0.
     */
    private Integer sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private List<String> privilege;
    private String unionid;
    private Integer subscribe;
    private String language;
}

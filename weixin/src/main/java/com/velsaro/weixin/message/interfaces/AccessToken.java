package com.velsaro.weixin.message.interfaces;

/**
 * <p>
 * AccessToken 接口
 * 微信消息响应对接实现类,需要将accessToken存入至正确的位置,例如redis或其他
 * 并重写该类的getAccessToken 方法
 * 实现微信响应
 * </p>
 */
public abstract class AccessToken {

    /**
     * 获取微信基础AccessToken 的方法实现
     */
    public   abstract String getAccessToken();

}

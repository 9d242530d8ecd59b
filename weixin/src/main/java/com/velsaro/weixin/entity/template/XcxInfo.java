/*
 * Names the mini-program and the page that a template message opens; public fields with no
 * accessors.
 */
package com.velsaro.weixin.entity.template;

/**
 * 模板消息跳转的小程序
 */
public class XcxInfo {
    public String appid;
    public String pagepath;
}

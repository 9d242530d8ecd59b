/*
 * Holds constants; SnsapiType maps each web-authorization scope to its protocol string, which
 * getCode() returns.
 */
package com.velsaro.weixin.util;

/**
 * 微信常量
 */
public class WxEnumConsts {

    /**
     * 网页授权作用域
     */
    public enum SnsapiType {
        BASE("snsapi_base"),
        USERINFO("snsapi_userinfo");

        private String code;

        SnsapiType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}

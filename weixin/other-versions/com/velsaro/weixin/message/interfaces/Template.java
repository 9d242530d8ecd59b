/*
 * Abstract template message: subclasses supply the recipient openid, the template id, the jump
 * link, and the data map of key to value and colour.
 */
package com.velsaro.weixin.message.interfaces;

import com.alibaba.fastjson.JSONObject;

public abstract class Template {
/**
* 接收者微信openid
         * */
        public abstract String getTouser();

/**
* 模板ID（个人号模板需要手动在微信公众号添加模板）
         * */
        public abstract String getTemplateId();

/**
* 模板跳转链接（海外帐号没有跳转能力）
         * */
        public abstract String getUrl();
/**
* 数据及颜色{key:{value,colour}}
         * */
        public abstract JSONObject getDate();
}

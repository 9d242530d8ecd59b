/*
 * Declares abstract getters for the parts of a template message: recipient, template id, URL, the
 * JSONObject data, an XcxInfo and a colour, all supplied by subclasses.
 */
package com.velsaro.weixin.message.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.velsaro.weixin.entity.template.XcxInfo;

/**
 * 模板消息
 *
 */
public abstract class Template {

    public abstract String getTouser();
    
    public abstract String getTemplateId();
    
    public abstract String getUrl();
    
    public abstract JSONObject getDate();
    
    public abstract XcxInfo getMiniprogram();
    
    public abstract String getColor();
    
    
}

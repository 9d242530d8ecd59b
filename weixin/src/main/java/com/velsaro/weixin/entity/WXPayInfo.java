/*
 * Holds the parameters of a prepay order request and turns them into a map keyed by the parameter
 * names, which BindXML.buildXML can write as XML. The all-args constructor takes the fourteen
 * fields in declaration order, so arguments must follow that order.
 */
package com.velsaro.weixin.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 微信预支付订单 (WXOrder.createWxOrder), 字段名与统一下单参数一致
 */
@Data
@AllArgsConstructor
public class WXPayInfo {
    private String device_info;
    private String body;
    private String detail;
    private String attach;
    private String out_trade_no;
    /**
     * Primitive int, so it is never null and always goes into the map as an Integer.
     */
    private int total_fee;
    private String spbill_create_ip;
    private String notify_url;
    private String trade_type;
    private String time_start;
    private String time_expire;
    private String goods_tag;
    private String product_id;
    private String openid;

    /**
     * Every field is put into a HashMap, nulls included, so key order is unspecified;
     * WXSign.createSign skips null values but takes a SortedMap, so copy the result into a TreeMap
     * before signing.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("device_info", device_info);
        map.put("body", body);
        map.put("detail", detail);
        map.put("attach", attach);
        map.put("out_trade_no", out_trade_no);
        map.put("total_fee", total_fee);
        map.put("spbill_create_ip", spbill_create_ip);
        map.put("notify_url", notify_url);
        map.put("trade_type", trade_type);
        map.put("time_start", time_start);
        map.put("time_expire", time_expire);
        map.put("goods_tag", goods_tag);
        map.put("product_id", product_id);
        map.put("openid", openid);
        return map;
    }
}

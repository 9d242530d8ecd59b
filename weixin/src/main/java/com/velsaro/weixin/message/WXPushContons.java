/*
 * Holds two enums for incoming push messages, each pairing a numeric code with a lowercase name
 * and a Chinese description: MsgType for the kind of message and EventType for the kind of event.
 */
package com.velsaro.weixin.message;

/**
 * 微信推送消息工具
 **/
public class WXPushContons {

    public enum MsgType {
        EVENT(1, "event", "点击事件"),
        TEXT(2, "text", "文本输入事件");

        private int code;
        private String name;
        private String explain;

        //  枚举的构造方法,必须是私有的,默认是私有的
        MsgType (int code, String name, String explain) {
            this.code = code;
            this.name = name;
            this.explain = explain;
        }
        public String getName () {
            return name;
        }

    }

    /**
     * Only the name has a getter, so EventType.CLICK.getName() returns click, while code and
     * explain are not exposed.
     */
    public enum EventType {

        SCAN(0, "scan", "已关注"),
        SUBSCRIBE(1, "subscribe", "关注"),
        UNSUBSCRIBE(2, "unsubscribe", "取消关注"),
        TEMPLATESENDJOBFINISH(3, "templatesendjobfinish", "模版消息发送成功回执"),
        CLICK(4, "click", "点击事件");


        private int code;
        private String name;
        private String explain;

        //  枚举的构造方法,必须是私有的,默认是私有的
        EventType (int code, String name, String explain) {
            this.code = code;
            this.name = name;
            this.explain = explain;
        }
        public String getName () {
            return name;
        }

    }




}

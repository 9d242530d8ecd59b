/*
 * Holds the message-type and event-type names used for pushes pushed from WeChat as two nested
 * enums. Each constant stores a code, a name and a Chinese description.
 */
package com.velsaro.weixin.message;

/**
 * <p>
 * <br>--------------------------------<br>
 * 微信推送常量
 * </p>
 *
 */
public class WXPushContons {

    /**
     * 微信推送消息类型
     */
    public static enum MsgType {
        EVENT(1, "event", "点击事件"),
        TEXT(2, "text", "文本输入事件");

        private int code;
        private String name;
        private String explain;

        MsgType(int code, String name, String explain) {
            this.code = code;
            this.name = name;
            this.explain = explain;
        }

        /**
         * This is the only getter, so code and explain are never readable outside the enum.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * 微信推送事件类型
     */
    public static enum EventType {
        SCAN(0, "scan", "已关注"),
        SUBSCRIBE(1, "subscribe", "关注"),
        UNSUBSCRIBE(2, "unsubscribe", "取消关注"),
        TEMPLATESENDJOBFINISH(3, "templatesendjobfinish", "模版消息发送成功回执");


        private int code;
        private String name;
        private String explain;

        EventType(int code, String name, String explain) {
            this.code = code;
            this.name = name;
            this.explain = explain;
        }

        /**
         * Only the lowercase name string is exposed, as in MsgType.
         */
        public String getName() {
            return name;
        }

    }


}

/*
 * Abstract reply that pairs the incoming WxClickPush with the text to send back.
 */
package com.velsaro.weixin.message.interfaces;

import com.velsaro.weixin.message.WxClickPush;

public abstract class ReplyText {
    public abstract WxClickPush getWxClickPush();
    public abstract String getContent();
}

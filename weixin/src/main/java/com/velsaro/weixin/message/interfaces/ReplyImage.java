/*
 * Declares abstract getters for a WxClickPush and a media id, both supplied by subclasses.
 */
package com.velsaro.weixin.message.interfaces;

import com.velsaro.weixin.message.WxClickPush;

public abstract class ReplyImage {
    public abstract WxClickPush getWxClickPush();

    public abstract String getMediaId();

}

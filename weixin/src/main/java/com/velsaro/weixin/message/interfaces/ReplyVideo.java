/*
 * Declares abstract getters for a WxClickPush, a media id, a title and a description, all supplied
 * by subclasses.
 */
package com.velsaro.weixin.message.interfaces;

import com.velsaro.weixin.message.WxClickPush;

public abstract class ReplyVideo {
    public abstract WxClickPush getWxClickPush();

    public abstract String getMediaId();
    
    public abstract String getTitle();
    
    public abstract String getDescription();

}

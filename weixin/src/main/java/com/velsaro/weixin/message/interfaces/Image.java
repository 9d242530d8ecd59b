/*
 * Declares abstract getters for a recipient user name and a media id.
 */
package com.velsaro.weixin.message.interfaces;

public abstract class Image {
    public abstract String getToUserName();
    
    public abstract String getMediaId();

}

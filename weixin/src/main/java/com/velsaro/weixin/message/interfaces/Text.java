/*
 * Abstract text message: subclasses give the target openid and the content.
 */
package com.velsaro.weixin.message.interfaces;

public abstract class Text {

    public abstract String getOpenId();

    public abstract String getContent();


}

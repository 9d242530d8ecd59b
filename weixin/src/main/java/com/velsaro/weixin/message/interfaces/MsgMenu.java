/*
 * Abstract source for a menu-style reply to one openid: a header text, a list of Msgmenu entries,
 * then a trailing text.
 */
package com.velsaro.weixin.message.interfaces;

import com.velsaro.weixin.entity.Msgmenu;

import java.util.List;

/**
 * <p>
 * 
 * 自定义回复图文回复表
 * 
 * </p>
 */
public abstract class MsgMenu  {

    public abstract String getOpenId();

    public abstract String getHeadContent();

    public abstract String getTailContent();

    public abstract List<Msgmenu> getMsgmenuList();

}

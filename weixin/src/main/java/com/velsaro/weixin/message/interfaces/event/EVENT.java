/*
 * Base handler type: handle receives a WxClickPush and returns a String.
 */
package com.velsaro.weixin.message.interfaces.event;

import com.velsaro.weixin.message.WxClickPush;

public abstract class EVENT {
    public abstract String handle(WxClickPush wxClickPush);
}

/*
 * Abstract EVENT subtype with no added members; subclasses implement handle(WxClickPush).
 */
package com.velsaro.weixin.message.interfaces.event;

public abstract class TEXT extends EVENT {
}

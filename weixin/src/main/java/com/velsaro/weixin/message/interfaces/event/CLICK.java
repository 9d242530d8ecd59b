/*
 * Subclass of EVENT that adds no members of its own, so it carries only what EVENT declares.
 */
package com.velsaro.weixin.message.interfaces.event;

public abstract class CLICK extends EVENT{
}

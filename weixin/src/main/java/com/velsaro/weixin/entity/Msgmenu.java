/*
 * Holds one entry of a menu message: an item id and the text shown for it.
 */
package com.velsaro.weixin.entity;

import lombok.Data;

/**
 * 菜单消息的一项 (msgmenu.list)
 */
@Data
public class Msgmenu {
    private String id;
    private String content;
}

package com.velsaro.weixin.message;

import lombok.Data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * <br>--------------------------------<br>
 * 微信推送消息
 * </p>
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class WxClickPush {

    //开发者微信号
    private String ToUserName;

    //发送方帐号（一个OpenID）
    private String FromUserName;

    //消息创建时间 （整型）
    private Long CreateTime;

    //消息类型
    private String MsgType;

    //事件类型，subscribe(订阅)、unsubscribe(取消订阅)
    private String Event;

    //事件KEY值，qrscene_为前缀，后面为二维码的参数值
    private String EventKey;

    //消息内容
    private String Content;

    //消息id，64位整型
    private String MsgId;

    //用户点击消息信息后的菜单ID(长连接ID)
    private String bizmsgmenuid;


    //时间戳
    private String timestamp;

    //随机数
    private String nonce;

    //安全数字签名
    private String msgSignature;

}

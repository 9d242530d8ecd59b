/*
 * Keeps the WeChat endpoint addresses used by the message classes as public instance fields. All
 * of them are fixed literals except authorize, which depends on the account's WxInfo.
 */
package com.velsaro.weixin.message;

import com.velsaro.weixin.configuration.WxInfo;

/**
 * <p>
 * <br>--------------------------------<br>
 * 微信请求地址
 * </p>
 *
 */
public class WXRequestAddress {

    private WxInfo wxInfo;
    public WXRequestAddress(WxInfo wxInfo) {
        this.wxInfo = wxInfo;
        // Field initializers run before this body, so the fixed addresses are already set.
        // authorize is built here because it needs the app id and domain, with the redirect
        // pointing to domain plus /bind and an empty state.
        this.authorize = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + wxInfo.getAppId() + "&redirect_uri=" + wxInfo.getDomain() + "/bind&response_type=code&scope=snsapi_userinfo&state=#wechat_redirect";
    }

    /**
     * The sns addresses serve user OAuth, while token below returns the account's basic
     * credential.
     */
    public String access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";   //用户授权access_token

    public String userinfo = "https://api.weixin.qq.com/sns/userinfo"; //用户信息

    public String token = "https://api.weixin.qq.com/cgi-bin/token";   //凭证获取（GET)

    public String user_info = "https://api.weixin.qq.com/cgi-bin/user/info";    //用户信息

    public String authorize;    //用户授权地址

    //二维码

    public String qrcode_create = "https://api.weixin.qq.com/cgi-bin/qrcode/create";    //创建二维码

    /**
     * Unlike the others, this address is on mp.weixin.qq.com rather than api.weixin.qq.com.
     */
    public String qrcode_show = "https://mp.weixin.qq.com/cgi-bin/showqrcode";    //展示二维码（GET)


    //菜单

    public String menu_delete = "https://api.weixin.qq.com/cgi-bin/menu/delete";  //删除菜单

    public String menu_create = "https://api.weixin.qq.com/cgi-bin/menu/create";  //创建菜单

    public String menu_info = "https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info";  //获取菜单信息


    //模版消息推送
    public String template_send = "https://api.weixin.qq.com/cgi-bin/message/template/send";

    //公众号主动推送消息
    public String send_text = "https://api.weixin.qq.com/cgi-bin/message/custom/send";


}

/*
 * Collects the WeChat endpoint URLs used across the module as public string fields that callers
 * read directly and extend with query parameters. Most are fixed when the object is constructed.
 * The two OAuth authorize URLs depend on injected WxInfo and are built once after injection.
 */
package com.velsaro.weixin.message;

import com.velsaro.weixin.configuration.WxInfo;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 微信请求地址.
 */
@Component
public class WXRequestAddress {

    @Autowired
    private WxInfo wxInfo;

    /**
     * This must run after injection because wxInfo is still null while field initializers execute.
     * authorize requests the snsapi_userinfo scope and thorize requests snsapi_base; both embed
     * the app id and callback URL and end with an empty state.
     */
    @PostConstruct
    public void init(){
        this.authorize = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + wxInfo.getGzhAppId()
                + "&redirect_uri="+wxInfo.getCallbackUrl() +"&response_type=code&scope=snsapi_userinfo&state=#wechat_redirect";
        thorize = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" +wxInfo.getGzhAppId()
                 + "&redirect_uri=" + wxInfo.getCallbackUrl() + "&response_type=code&scope=snsapi_base&state=#wechat_redirect";
    }

    /**
     * These addresses carry no query string, so callers append their own parameters. The exception
     * is add_material, a String.format template whose two %s take the access token and the type.
     */
    public String jscode2session = "https://api.weixin.qq.com/sns/jscode2session";

    public String access_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public String userinfo = "https://api.weixin.qq.com/sns/userinfo";

     //access_token请求url
    public String token = "https://api.weixin.qq.com/cgi-bin/token";

     //微信获取用户信息url
    public String user_info = "https://api.weixin.qq.com/cgi-bin/user/info";

    //微信授权
    public String authorize;
    public String thorize;

    //二维码地址
    public String qrcode_create = "https://api.weixin.qq.com/cgi-bin/qrcode/create";
//公众号二维码
    public String qrcode_show = "https://mp.weixin.qq.com/cgi-bin/showqrcode";
    //图文素材添加
    public String add_news = "https://api.weixin.qq.com/cgi-bin/material/add_news";
// 菜单
    public String menu_delete = "https://api.weixin.qq.com/cgi-bin/menu/delete";

    //菜单
    public String menu_create = "https://api.weixin.qq.com/cgi-bin/menu/create";
    public String menu_info = "https://api.weixin.qq.com/cgi-bin/get_current_selfmenu_info";
//模板消息url
    public String template_send = "https://api.weixin.qq.com/cgi-bin/message/template/send";
//客服接口
    public String send_text = "https://api.weixin.qq.com/cgi-bin/message/custom/send";

   //上传素材
   public String add_material = "https://api.weixin.qq.com/cgi-bin/material/add_material?access_token=%s&type=%s";

}

/*
 * Wraps the WeChat OAuth and basic-token endpoints, exchanging a web authorisation code or a
 * mini-program code for a WXAuthorization and fetching user info. It also obtains the basic
 * access_token, and posts news material and menu JSON with that token. Endpoint URLs come from
 * WXRequestAddress, and the Redis key for the cached basic token is built from WxInfo. The Redis
 * overload of getBasicsAccessToken reads its templates from the application context on each call,
 * while the other overload relies on a token held by an AccessToken.
 */
package com.velsaro.weixin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.http.service.HttpBack;
import com.velsaro.http.util.HttpUtils;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultCode;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXAuthorization;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.message.WXRequestAddress;
import com.velsaro.weixin.message.interfaces.AccessToken;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.logging.log4j.util.Strings;

/**
 * access_token工具类
 *
 */
public class WXAuthorizationUtil{

    private WXRequestAddress wxRequestAddress;
    
    private WxInfo wxInfo;

    public WXAuthorizationUtil(WXRequestAddress wxRequestAddress,WxInfo wxInfo) {
        this.wxRequestAddress = wxRequestAddress;
        this.wxInfo = wxInfo;
    }
    
    /**
     * Used only by getJscode, which needs a callback-based GET, while the other calls go through
     * WXRequest.URLPost.
     */
    private HttpUtils httpUtils = new HttpUtils();
    
    /**
     * 获取网页授权access_token
     * @param appid
     * @param appSecret
     * @param code
     * @return
     */
    public WXAuthorization getAccessToken(String appid, String appSecret,String code){
        // The parameters are concatenated without encoding, so appid, appSecret and code must not
        // contain & or =. The JSON reply is mapped straight onto WXAuthorization.
        String resultData = WXRequest.URLPost(wxRequestAddress.access_token,"appid="+appid+"&secret="+appSecret+"&code="+code+"&grant_type=authorization_code",false,null);
        LogUtil.debug("微信获取网页授权access_token已返回");
        WXAuthorization wxAuthorization = JSON.parseObject(resultData,WXAuthorization.class);
        return wxAuthorization;
    }
    
    /**
     * 获取用户信息
     * @param access_token
     * @param openid
     * @param snsapiType
     * @return
     */
    public WXAuthorizationUser getUserInfo(String access_token,String openid,WxEnumConsts.SnsapiType snsapiType){
        // The USERINFO type selects the userinfo address and any other type selects user_info, and
        // the language is fixed to zh_CN.
        String resultData = WXRequest.URLPost(snsapiType.getCode() == WxEnumConsts.SnsapiType.USERINFO.getCode() ? wxRequestAddress.userinfo:wxRequestAddress.user_info,"access_token="+access_token+"&openid="+openid+"&lang=zh_CN",false,null);
        LogUtil.debug("微信获取网页授权access_token返回:{}",resultData);
        return JSON.parseObject(resultData,WXAuthorizationUser.class);
    }

    /**
     * 通过小程序code获取用户openId
     * @param appid
     * @param appSecret
     * @param code
     * @return
     */
    public WXAuthorization getJscode(String appid, String appSecret,String code){
        // A one-element array lets the anonymous callback store the reply, because it can only
        // capture effectively final locals. If success never runs, as on error or fail, parsing
        // sees the empty string.
        final String[] result_ = {""};
        httpUtils.get(wxRequestAddress.jscode2session+"?appid="+appid+"&secret="+appSecret+"&js_code="+code+"&grant_type=authorization_code", new HttpBack() {
            @Override
            public void print(String request) {}
            @Override
            public void success(HttpEntity httpEntity, String result, Object index) {
                result_[0] = result;
            }
            @Override
            public void error(StatusLine statusLine, HttpEntity httpEntity, String error) {}
            @Override
            public void fail(Exception e) {e.printStackTrace();}
        });
        LogUtil.debug("通过小程序code获取用户openId已返回");
        WXAuthorization wxAuthorization = JSON.parseObject(result_[0],WXAuthorization.class);
        return wxAuthorization;
    }
    
    /**
     * 微信获取access_token
     * @return access_token
     */
    public String getBasicsAccessToken(String appid, String appSecret) throws ExceptionRedisInvalid{
        // Both templates are looked up on every call, and at least one must report init() true or
        // ExceptionRedisInvalid is thrown. The cluster template is used when it is initialised,
        // otherwise the single-node one.
        JedisTemplate jedisTemplate = BeanContextHolder.getApplicationContext().getBean(JedisTemplate.class);
        JedisClusterTemplate jedisClusterTemplate = BeanContextHolder.getApplicationContext().getBean(JedisClusterTemplate.class);
        if(jedisTemplate.init()  || jedisClusterTemplate.init() ){
            if(!jedisClusterTemplate.init()){
                // The key joins the two configured parts, and a hit returns the cached token
                // without calling WeChat.
                if(jedisTemplate.exists(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_())){
                    LogUtil.debug("access_token存在");
                    return jedisTemplate.get(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_());
                }
                String resultData = WXRequest.URLPost(wxRequestAddress.token,"grant_type=client_credential&appid="+appid+"&secret="+appSecret,false,null);
                LogUtil.debug("微信获取基础access_token已返回");
                JSONObject resultObj = JSON.parseObject(resultData);
                String access_token = resultObj.getString("access_token");
                // A reply without access_token returns null and caches nothing, so the next call
                // asks WeChat again.
                if(TypeConvert.isNull(access_token)){
                    return null;
                }
                // setex stores the token with a 7140-second (119-minute) expiry, after which the
                // next call fetches a fresh one.
                jedisTemplate.setex(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_(),7140,access_token);
                return access_token;
            }else{
                if(jedisClusterTemplate.exists(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_())){
                    LogUtil.debug("access_token存在");
                    return jedisClusterTemplate.get(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_());
                }
                String resultData = WXRequest.URLPost(wxRequestAddress.token,"grant_type=client_credential&appid="+appid+"&secret="+appSecret,false,null);
                LogUtil.debug("微信获取基础access_token已返回");
                JSONObject resultObj = JSON.parseObject(resultData);
                String access_token = resultObj.getString("access_token");
                if(TypeConvert.isNull(access_token)){
                    return null;
                }
                jedisClusterTemplate.setex(wxInfo.getRedis_basics_access_token_key()+wxInfo.getRedis_basics_access_token_key_(),7140,access_token);
                return access_token;
            }
        }else{
            throw new ExceptionRedisInvalid("需要使用redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
        }
    }
    
    /**
     * Without Redis, a non-blank token held by accessToken is returned as is. Otherwise a new
     * token is fetched on every call and is not stored back into accessToken.
     */
    public String getBasicsAccessToken(String appid, String appSecret,AccessToken accessToken){
        if(Strings.isBlank(accessToken.getAccessToken())){
            String resultData = WXRequest.URLPost(wxRequestAddress.token,"grant_type=client_credential&appid="+appid+"&secret="+appSecret,false,null);
            LogUtil.debug("微信获取基础access_token已返回");
            JSONObject resultObj = JSON.parseObject(resultData);
            String access_token = resultObj.getString("access_token");
            if(TypeConvert.isNull(access_token)){
                return null;
            }
            return access_token;
        }
        return accessToken.getAccessToken();
    }
    
    /**
     * 微信公众号图文素材添加接口
     */
    public ResultDataWrap addNews(String access_token,JSONObject jsonObject){
        // The reply is always wrapped with c_200, even when WeChat returns an error body, so
        // callers must inspect the JSON text themselves.
        String resultData = WXRequest.URLPost(wxRequestAddress.add_news+"?access_token="+access_token,jsonObject,false,null);
        LogUtil.debug("return str : {}",resultData);
        return new ResultDataWrap(ResultCode.c_200,resultData);
    }
    
    /**
     * 微信公众号创建自定义菜单接口
     */
    public ResultDataWrap createMenu(String access_token,JSONObject jsonObject){
        // As with addNews, the raw reply comes back under c_200 whatever WeChat answered.
        String resultData = WXRequest.URLPost(wxRequestAddress.menu_create+"?access_token="+access_token,jsonObject,false,null);
        LogUtil.debug("return str : {}",resultData);
        return new ResultDataWrap(ResultCode.c_200,resultData);
    }
}

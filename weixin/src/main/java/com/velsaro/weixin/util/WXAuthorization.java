/*
 * Handles WeChat web authorisation and the basic access token. getAccessToken exchanges a code for
 * a web token, and getUserInfo uses that token and an openid to fetch the user profile; fastjson
 * parses both replies. The basic token comes either from a Redis cache (cluster preferred over
 * single) that is refilled from the token endpoint, or from a caller-supplied AccessToken source.
 * Token replies pass through maskToken before debug logging.
 */
package com.velsaro.weixin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.WXAuthorizationUser;
import com.velsaro.weixin.message.WXRequestAddress;
import com.velsaro.weixin.message.interfaces.AccessToken;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Value;

/**
 * 微信授权
 */
public class WXAuthorization {


    /**
     * The cache key is this prefix followed by redis_basics_access_token_key_; both Redis paths
     * build it the same way.
     */
    @Value("${weixinpay.redis_basics_access_token_key:WX-VERSION-1.0:basics_access_token:}")
    private String redis_basics_access_token_key;
    @Value("${weixinpay.redis_access_token_key:WX-VERSION-1.0:access_token:}")
    private String redis_access_token_key;

    @Value("${weixinpay.redis_basics_access_token_key_:''}")
    private String redis_basics_access_token_key_;

    private WXRequestAddress wxRequestAddress;
    /**
     * wxRequestAddress supplies the endpoint URLs used by every request in this class.
     */
    public WXAuthorization(WxInfo wxInfo) {
        this.wxRequestAddress = new WXRequestAddress();
    }

    /**
     * 获取微信网页授权access_token
     *
     * @Title getAccessToken
     */
    public com.velsaro.weixin.entity.WXAuthorization getAccessToken(String appid, String appSecret, String code) {
        // Exchanges the code using grant_type=authorization_code, with the parameters joined into
        // the body as given; the JSON reply is mapped straight onto the entity.
        String resultData = WXRequest.URLPost(wxRequestAddress.access_token, "appid="
                + appid + "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code", false, null);
        LogUtil.debug("微信获取网页授权access_token返回:{}", maskToken(resultData));
        com.velsaro.weixin.entity.WXAuthorization wxAuthorization = JSON.parseObject(resultData, com.velsaro.weixin.entity.WXAuthorization.class);
        return wxAuthorization;
    }

    /**
     * 获取微信网页授权用户信息
     *
     * @return WXAuthorizationUser
     * @Title getUserInfo
     */
    public WXAuthorizationUser getUserInfo(String access_token, String openid) {
        // Requests the profile in zh_CN and maps the JSON reply onto WXAuthorizationUser.
        String resultData = WXRequest.URLPost(wxRequestAddress.user_info, "access_token="
                + access_token + "&openid=" + openid + "&lang=zh_CN", false, null);
        LogUtil.debug("微信获取网页授权access_token返回:{}", resultData);
        WXAuthorizationUser wxAuthorizationUser = JSON.parseObject(resultData, WXAuthorizationUser.class);
        return wxAuthorizationUser;
    }






    /**
     * 获取基础access_token 先存到缓存
     *
     * @Title getBasicsAccessToken
     */
    public String getBasicsAccessToken(String appid, String appSecret) throws ExceptionRedisInvalid {
        // Both templates are looked up from the Spring context, and init() reports whether each is
        // configured; if neither is, ExceptionRedisInvalid is thrown.
        JedisTemplate jedisTemplate = BeanContextHolder.getApplicationContext().getBean(JedisTemplate.class);
        JedisClusterTemplate jedisClusterTemplate = BeanContextHolder.getApplicationContext().getBean(JedisClusterTemplate.class);
        if(!jedisTemplate.init() && !jedisClusterTemplate.init() ){
            throw new ExceptionRedisInvalid("需要使用redis,但redis未配置,single-redis 和 cluster-redis 必须配置其中一个！");
        }
        // If both templates are configured, the cluster is used.
        if(jedisClusterTemplate.init()){
            // A cached token is returned without making any request.
            if (jedisClusterTemplate.exists(redis_basics_access_token_key+redis_basics_access_token_key_)) {
                LogUtil.debug("access_token存在");
                return jedisClusterTemplate.get(redis_basics_access_token_key+redis_basics_access_token_key_);
            }
            String resultData = WXRequest.URLPost(wxRequestAddress.token,
                    "grant_type=client_credential&appid=" + appid + "&secret=" + appSecret, false, null);
            LogUtil.debug("微信获取基础access_token返回:{}", maskToken(resultData));
            JSONObject resultObj = JSON.parseObject(resultData);
            String access_token = resultObj.getString("access_token");
            // A reply without access_token returns null and caches nothing, so the next call
            // fetches again.
            if (TypeConvert.isNull(access_token)) {
                return null;
            }
            //获取到access_token 储存到redis
            jedisClusterTemplate.setex(redis_basics_access_token_key+redis_basics_access_token_key_, 7140,access_token);
            return access_token;
        }else{
            // The same flow as above, run on the single-node template.
            if (jedisTemplate.exists(redis_basics_access_token_key+redis_basics_access_token_key_)) {
                LogUtil.debug("access_token存在");
                return jedisTemplate.get(redis_basics_access_token_key+redis_basics_access_token_key_);
            }
            String resultData = WXRequest.URLPost( wxRequestAddress.token,
                    "grant_type=client_credential&appid=" + appid + "&secret=" + appSecret, false, null);
            LogUtil.debug("微信获取基础access_token返回:{}", maskToken(resultData));
            JSONObject resultObj = JSON.parseObject(resultData);
            String access_token = resultObj.getString("access_token");
            if (TypeConvert.isNull(access_token)) {
                return null;
            }
            //获取到access_token 储存到redis
            jedisTemplate.setex(redis_basics_access_token_key+redis_basics_access_token_key_, 7140,access_token);
            return access_token;
        }
    }

    /**
     * 覆写 获取access_token
     * @param appid
     * @param appSecret
     * @param accessToken
     * @return
     */
    public String getBasicsAccessToken(String appid, String appSecret, AccessToken accessToken)  {
        // The supplied source is asked first, and a null or blank value triggers a fetch;
        // Strings.isBlank also accepts null.
        if(Strings.isBlank(accessToken.getAccessToken())) {
            String resultData = WXRequest.URLPost( wxRequestAddress.token,
                    "grant_type=client_credential&appid=" + appid + "&secret=" + appSecret, false, null);
            LogUtil.debug("微信获取基础access_token返回:{}", maskToken(resultData));
            JSONObject resultObj = JSON.parseObject(resultData);
            String access_token = resultObj.getString("access_token");
            if (TypeConvert.isNull(access_token)) {
                return null;
            }
            // The fetched token is returned but this method stores it nowhere, so any caching is
            // left to the AccessToken implementation.
            return access_token;
        }else{
            // getAccessToken is called a second time here.
            return accessToken.getAccessToken();
        }
    }

    // 日志输出前隐藏返回结果中的令牌
    private static String maskToken(String data) {
        // Replaces the value of any "access_token" or "refresh_token" string field:
        // {"access_token":"abc","expires_in":7200} becomes
        // {"access_token":"***","expires_in":7200}; null passes through.
        return data == null ? null : data.replaceAll("\"(access_token|refresh_token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\"");
    }
}

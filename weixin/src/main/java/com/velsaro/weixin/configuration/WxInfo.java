/*
 * Spring binds WeChat account, merchant and payment settings under spring.velsaro.wx into this
 * bean, and Lombok generates the accessors. After injection, init prepends the RedisConfig prefix
 * to the two token key prefixes. Payment response field names, trade types and endpoint URLs are
 * public final strings. Three lookup methods turn payment state, refund type and error codes from
 * the payment API into Chinese text.
 */
package com.velsaro.weixin.configuration;

import com.velsaro.redis.single.config.RedisConfig;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Holds WeChat account, merchant and payment settings bound from spring.velsaro.wx, along with the
 * Redis key prefixes used for cached access tokens and the payment field names, codes and
 * endpoints.
 */
@Data
@Configuration
@ConfigurationProperties(prefix="spring.velsaro.wx")
public class WxInfo {
	 	private String token;  	//公共
	 	private String gzhAppId;	//公众号
	 	private String gzhSecret;	//公众号
	    private String xcxAppId;  //小程序
	    private String xcxSecret; //小程序
	    private String appAppId;  //app
	    private String appSecret; // app
	    private String mchid; 	//微信商家ID
	    private String payKey; 	//微信商家密钥
	    private String encodingAESKey;	//微信消息加密密钥
	    private String domain;	//项目域名
	    private String returnUrl;  //H5支付成功后的地址
	    private String notityUrl; //支付结果通知地址,用于第三方返回支付结果访问
	    private String certificateKey; //证书密钥
	    private String certificateFile; //证书文件地址
	    private String callbackUrl;
	    
	    /**
	     * Only a base value until init runs. With a Redis prefix of "app", it becomes
	     * "app:WX-VERSION-1.0:basics_access_token:", and readers before init see the unprefixed
	     * form.
	     */
	    private String redis_basics_access_token_key="WX-VERSION-1.0:basics_access_token:";  //基础支持-调用接口凭证
	    /**
	     * Gets the same prefixing as the basics token key, so with prefix "app" it reads
	     * "app:WX-VERSION-1.0:access_token:".
	     */
	    private String redis_access_token_key="WX-VERSION-1.0:access_token:";  //用户授权access token
	    /**
	     * init never touches this key, so it keeps its empty default unless a setter changes it.
	     */
	    private String redis_basics_access_token_key_="";  //key
	  
		/**
		 * init dereferences this field, so the RedisConfig bean must exist for startup to succeed.
		 */
		@Autowired
	    private RedisConfig redisConfig;
	    
	    /**
	     * Spring calls this once after injection. Each extra call would prepend the prefix again,
	     * giving "app:app:WX-VERSION-1.0:..." on a second run.
	     */
	    @PostConstruct
	    public void init(){
	    	redis_basics_access_token_key= redisConfig.getPrefix()+":"+redis_basics_access_token_key;
	    	redis_access_token_key= redisConfig.getPrefix()+":"+redis_access_token_key;
	    }
	    
	    /**
	     * 微信支付响应属性
	     */
	    public final String return_key="return_code";
	    /**
	     * Being final and initialised inline, these constants get Lombok getters but no setters,
	     * so configuration binding cannot override them.
	     */
	    public final String result_code="result_code";
	    /**
	     * The one success value here serves both return_code and result_code checks, since both
	     * fields report "SUCCESS" on success.
	     */
	    public final String return_val="SUCCESS";
	    public final String return_msg="return_msg";
	    public final String trade_type="trade_type";
	    public final String trade_state="trade_state"; 
	    public final String bank_type="bank_type";
	    
	    /**
	     * 微信支付类型
	     */
	    public final String pay_native="NATIVE"; /*扫码支付*/
	    public final String pay_app="APP"; /*app支付 */
	    public final String pay_web="MWEB"; /*h5支付*/
	    public final String pay_jsapi="JSAPI";/*公众号支付*/
	    
	    
	    /**
	     * 微信支付结果
	     * err_code 错误码
	     * err_code_des 错误描述
	     * trade_state属性值
	     * 	 SUCCESS—支付成功
	     *   REFUND—转入退款
	     *   NOTPAY—未支付
     	 *   CLOSED—已关闭
	     *   REVOKED—已撤销（刷卡支付）
	     *   USERPAYING--用户支付中
	     *   PAYERROR--支付失败(其他原因，如银行返回失败)
	     */
	    public final String err_code="err_code";
	    public final String err_code_des="err_code_des";
	    /**
	     * Switching on a String calls its hashCode, so a null result throws NullPointerException.
	     * Any unlisted state, e.g. "UNKNOWN", yields an empty string rather than the code.
	     */
	    public String getPayTradeState(String result) {
	    	switch(result) {
		    	case "SUCCESS":return "支付成功";
		    	case "REFUND":return "转入退款";
		    	case "NOTPAY":return "未支付";
		    	case "CLOSED":return "已关闭";
		    	case "REVOKED":return "已撤销(刷卡支付)";
		    	case "USERPAYING":return "用户支付中";
		    	case "PAYERROR":return "支付失败(其他原因，如银行返回失败)";
		    	default: return "";
	    	}
	    }
	    
	    /**
	     * 微信退款类型
	     * refund_fee_type 枚举值：
	     * 	ORIGINAL—原路退款
	     *	BALANCE—退回到余额
	     */
	    public String getRefundType(String result) {
	    	// Only ORIGINAL and BALANCE map to text; any other value gives an empty string, and
	    	// null throws NullPointerException.
	    	switch(result) {
		    	case "ORIGINAL":return "原路退回";
		    	case "BALANCE":return "退回到余额";
		    	default: return "";
	    	}
	    }
	    
	    /**
	     * 微信退款原因
	     * NOAUTH--商户无此接口权限
	     * NOTENOUGH--余额不足
	     * ORDERPAID--商户订单已支付
	     * ORDERCLOSED--订单已关闭
	     * SYSTEMERROR--系统错误
	     * APPID_NOT_EXIST--APPID不存在
	     * MCHID_NOT_EXIST--MCHID不存在
	     * APPID_MCHID_NOT_MATCH--appid和mch_id不匹配
	     * LACK_PARAMS--缺少参数
	     * OUT_TRADE_NO_USED--商户订单号重复
	     * SIGNERROR--签名错误
	     * XML_FORMAT_ERROR--XML格式错误
	     * REQUIRE_POST_METHOD--请使用post方法
	     * POST_DATA_EMPTY--post数据为空
	     * NOT_UTF8--编码格式错误
	     */
	    
	    /**
	     * 微信退款原因
	     * ORDERNOTEXIST--此交易订单号不存在
	     * USER_ACCOUNT_ABNORMAL--退款请求失败(用户帐号注销)
	     * INVALID_TRANSACTIONID--无效transaction_id
	     * PARAM_ERROR--参数错误 请检查参数
	     * REFUNDNOTEXIST--退款订单查询失败
				*订单号错误或订单状态不正确
	     */
	    public String getErrorMsg(String result) {
	    	// Unlike the other two lookups, the default hands back the input unchanged, so an
	    	// unlisted code such as "FREQUENCY_LIMITED" is shown as raw text. Null still throws
	    	// NullPointerException.
	    	switch(result) {
		    	case "NOAUTH":return "商户无此接口权限";
		    	case "NOTENOUGH":return "余额不足";
		    	case "ORDERPAID":return "商户订单已支付";
		    	case "ORDERCLOSED":return "订单已关闭";
		    	case "SYSTEMERROR":return "系统错误";
		    	case "APPID_NOT_EXIST":return "appid缺失";
		    	case "MCHID_NOT_EXIST":return "mchid缺失";
		    	case "APPID_MCHID_NOT_MATCH":return "appid与mchid不匹配";
		    	case "LACK_PARAMS":return "参数缺失";
		    	case "OUT_TRADE_NO_USED":return "商户订单号重复";
		    	case "SIGNERROR":return "签名有误";
		    	case "XML_FORMAT_ERROR":return "xml格式错误";
		    	case "REQUIRE_POST_METHOD":return "请使用post方法";
		    	case "POST_DATA_EMPTY":return "post数据为空";
		    	case "NOT_UTF8":return "编码格式错误";
		    	case "ORDERNOTEXIST":return "此交易订单号不存在";
		    	case "USER_ACCOUNT_ABNORMAL":return "退款请求失败(用户帐号注销)";
		    	case "INVALID_TRANSACTIONID":return "无效transaction_id";
		    	case "PARAM_ERROR":return "参数错误";
		    	case "REFUNDNOTEXIST":return "退款订单查询失败(订单号错误或订单状态不正确)";
		    	default: return result;
	    	}
	    }
	    

	    /**
	     * 微信接口地址
	     */
	    public final String unifiedorder="https://api.mch.weixin.qq.com/pay/unifiedorder"; /*统一下单*/
	    public final String orderquery="https://api.mch.weixin.qq.com/pay/orderquery";/*查询订单*/
	    public final String closeorder="https://api.mch.weixin.qq.com/pay/closeorder";/*关闭订单*/
	    /**
	     * Of these endpoints, only the refund URL sits under the secapi path; the rest use /pay/
	     * or /mmpaymkttransfers/.
	     */
	    public final String refund="https://api.mch.weixin.qq.com/secapi/pay/refund";/*申请退款*/
	    public final String refundquery="https://api.mch.weixin.qq.com/pay/refundquery";/*查询退款*/
	    public final String downloadbill="https://api.mch.weixin.qq.com/pay/downloadbill";/*下载对账单*/
	    /**
	     * Endpoint URLs are fixed final fields, so pointing at another host means changing the
	     * code, not the configuration.
	     */
	    public final String transfers="https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";/*企业向用户个人转账*/
	    public final String sendredpack="https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack";/*发放红包*/


}

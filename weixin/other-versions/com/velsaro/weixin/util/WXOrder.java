/*
 * Checks and packages unified-order parameters, and calls the WeChat Pay merchant endpoints to
 * query, close, refund, query refunds and download bills. Every remote call runs the same steps.
 * It fills a key-sorted map with appid, mch_id, a fresh nonce and its own fields, signs it with
 * WXSign and adds the signature. It then serializes the map to XML, posts it, parses the reply
 * into a map and checks its signature with valiSign before reading return_code and result_code.
 * Failures come back as a ResultDataWrap carrying ResultCode.c_505 and the text chosen by
 * returnMsg. createWxOrder only builds a WXPayInfo and sends nothing.
 */
package com.velsaro.weixin.util;

import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.datawrap.ResultCode;
import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.util.ip.IpUtil;
import com.velsaro.util.uuid.JUUID;
import com.velsaro.util.uuid.UniqueOrderGenerate;
import com.velsaro.weixin.configuration.WxInfo;
import com.velsaro.weixin.entity.BankType;
import com.velsaro.weixin.entity.WXPayInfo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.SortedMap;
import java.util.TreeMap;

public class WXOrder {
	/**
	 * Supplies the numeric suffix for generated order numbers; each WXOrder instance has its own
	 * generator.
	 */
	private UniqueOrderGenerate uniqueOrderGenerate=new UniqueOrderGenerate(0, 0);
	private WxInfo wxInfo;
	/**
	 * Signs outgoing maps and recomputes the signatures of replies, using the same WxInfo as this
	 * object.
	 */
	private WXSign wxSign;
	/**
	 * Used only by refund, whose endpoint is posted through this helper built from WxInfo instead
	 * of through WXRequest.
	 */
	private CertificateHttpRequest certificateHttpRequest;
	
	public WXOrder(WxInfo wxInfo){
		this.wxInfo=wxInfo;
		wxSign =new WXSign(wxInfo);
		certificateHttpRequest=new CertificateHttpRequest(wxInfo);
	}
	/**
	 * 创建微信订单
	 * @param wxOrderMustFillRequest 微信预生成订单必填字段
	 * @param wxOrderSelectiveFillRequest 微信预生成订单选填字段
	 * @return WXPayInfo，预生成订单成功时，返回WXPayInfo实体，但是里面只包含返回的必要信息，
	 *                   如若需要更详细的信息，请到微信支付官方查看。
	 * @throws Exception
	 */
	public WXPayInfo createWxOrder(WXOrderMustFillRequest wxOrderMustFillRequest,WXOrderSelectiveFillRequest wxOrderSelectiveFillRequest)
			throws Exception {
		// Each value is read once from the caller's implementation; the set* methods act as
		// getters returning the caller's values.
		String body=wxOrderMustFillRequest.setBody();									    //商品描述
		String outTradeNo=wxOrderMustFillRequest.setOutTradeNo();                           //订单号(应和微信保存一直)
		int totalFee=wxOrderMustFillRequest.setTotalFee();                                  //标价金额(订单总金额，单位为分)
		String spbillCreateIp=wxOrderMustFillRequest.setSpbillCreateIp();                   //终端IP
		String notifyUrl=wxOrderMustFillRequest.setNotifyUrl();							    //回调
		String tradeType = wxOrderMustFillRequest.setTradeType();						    //交易类型
		//判断 交易类型 选填
		if (TypeConvert.isNull(tradeType)) {
			// The default is applied before the NATIVE and JSAPI checks below, so their equals
			// calls never run on null.
			tradeType="APP";
		}
		String productId=wxOrderSelectiveFillRequest.setProductId();						//扫码支付必填
		// A NATIVE (QR-code) order cannot be built without productId, whatever the other fields
		// hold.
		if (tradeType.equals("NATIVE") &&TypeConvert.isNull(productId)) {
			throw new Exception("product_id 必须设置");
		}
		String openId=wxOrderSelectiveFillRequest.setOpenId();								//公众号支付 ，不能为空
		// JSAPI orders require the payer's openId.
		if (tradeType.equals("JSAPI")&&TypeConvert.isNull(openId)) {
			throw new Exception("openId 必须设置");
		}
			// 验证发送参数
			if (TypeConvert.isNull(body)) {
				throw new Exception("body 必须设置");
			}
			//判断 订单号是否存在
			if (TypeConvert.isNull(outTradeNo)) {
				// A generated number is eight date digits (yyyyMMdd) followed by the generator's
				// next id.
				outTradeNo=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))+uniqueOrderGenerate.nextId();
			}
			if (TypeConvert.isNull(totalFee)) {
				throw new Exception("totalFee 必须设置");
			}
			//判断 终端 IP 是否存在
			if (TypeConvert.isNull(spbillCreateIp)) {
				// Falls back to the address of the current request held by BeanContextHolder, and
				// fails only when that also yields nothing.
				spbillCreateIp=IpUtil.getIpAddress(BeanContextHolder.getRequest());
				if (TypeConvert.isNull(spbillCreateIp)) {
					throw new Exception("spbillCreateIp 必须设置");
				}
			}
			//验证回调 地址
			if (TypeConvert.isNull(notifyUrl)) {
				// An explicit notifyUrl wins; otherwise the one configured in WxInfo is used, and
				// having neither is an error.
				if (TypeConvert.isNull(wxInfo.getNotityUrl())) {
					throw new Exception("notifyUrl 必须设置");
				}
				//从wxinfo 获得支付回调地址
				notifyUrl = this.wxInfo.getNotityUrl();
			}
			// Optional strings pass through TypeConvert.speacToString, and the two nulls leave the
			// balance flag and balance-deduction amount unset. productId and openId are passed as
			// read.
			WXPayInfo wxPayInfo=new WXPayInfo(TypeConvert.speacToString(wxOrderSelectiveFillRequest.setDeviceInfo()), 					//选填
						body, 																								     //必填
						TypeConvert.speacToString(wxOrderSelectiveFillRequest.setDetail()),	     							     //选填
						TypeConvert.speacToString(wxOrderSelectiveFillRequest.setAttach()),										 //选填
						outTradeNo, 																							 //必填
						totalFee, 																								 //必填
						spbillCreateIp,																						     //必填
						notifyUrl, 																								 //必填
						tradeType, 																							     //非必填
						null,																									 //此标签 不需要设置 为false表示不使用余额，也是不使用优惠券
						null,																									 //用户余额抵扣支付金额，前提是此字段需要传入 参数值必须是int，也可以不进行初始化，这样就没有用户余额抵扣支付功能了
						TypeConvert.speacToString(wxOrderSelectiveFillRequest.setGoodsTag()), 									 //选填
						productId, 																							     //扫码必填
						openId																								     //公众号必填
				);										
				return wxPayInfo;	
	}
	/**
	 * 查询微信支付商户订单
	 * @param transaction_id 可能微信订单号
	 * @param out_trade_no	可能是商户订单号
	 * @return
	 */
	public ResultDataWrap queryWXOrderInfo(String transaction_id,String out_trade_no){
		// TreeMap keeps parameters in key order, so createSign sees them sorted. sign is added
		// only after it is computed, so it is not part of its own input.
		SortedMap<String,Object> map = new TreeMap<String, Object>();
		map.put("appid", wxInfo.getAppId());
		map.put("mch_id", wxInfo.getMchid());
		// Either identifier may be absent; both keys are still sent, each converted by
		// speacToString.
		map.put("transaction_id", TypeConvert.speacToString(transaction_id));
		map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		map.put("nonce_str", JUUID.getUUID());
		String sign=wxSign.createSign("UTF-8", map);
		map.put("sign", sign);
		String xml=BindXML.buildXML(map);
		//发起请求
		String resultData=new WXRequest().URLPost("https://api.mch.weixin.qq.com/pay/orderquery",xml,false,null);
		// The parsed reply replaces the request map. valiSign edits it in place, turning a bad
		// signature into return_code FAIL with a signature error message, which the next test then
		// rejects.
		map=BindXML.analysisXML(resultData);
		valiSign(map);
		// Both codes must be SUCCESS. return_code is tested first, so a reply rejected by valiSign
		// never reaches the result_code lookup.
		if (map.get("return_code").equals("SUCCESS")&&map.get("result_code").equals("SUCCESS")) {
			String trade_state=wxInfo.getPayTradeState(map.get("trade_state").toString());
			String bank_type=TypeConvert.isNull(map.get("bank_type"))?"":BankType.getBankType(map.get("bank_type").toString());						    //如果属性不存在指空
			// Amounts arrive as integer strings in fen and are turned into yuan, so "1234" becomes
			// 12.34. A missing field gives 0.0.
			Double total_fee=TypeConvert.isNull(map.get("total_fee"))?0.0:(double)(Integer.valueOf(map.get("total_fee").toString())/100.0);            //标价金额	
			Double cash_fee=TypeConvert.isNull(map.get("cash_fee"))?0.0:(double)(Integer.valueOf(map.get("cash_fee").toString())/100.0);                //现金金额
			String time_end=TypeConvert.isNull(map.get("time_end"))?"":map.get("time_end").toString();								//支付完成时间
			// Slices the 14-digit yyyyMMddHHmmss value at fixed offsets into yyyy-MM-dd HH:mm:ss;
			// an empty value stays empty.
			time_end=time_end.equals("")?"":(time_end.substring(0, 4)+"-"+time_end.substring(4, 6)+"-"+time_end.substring(6, 8)+" "+time_end.substring(8, 10)+":"+time_end.substring(10, 12)+":"+time_end.substring(12, 14));
			// Readable values are added under *_ch keys beside the raw fields, and the whole reply
			// map goes back as data.
			map.put("trade_state_ch", trade_state);         //交易状态
			map.put("bank_type_ch", bank_type); 			//付款银行
			map.put("total_fee_ch", total_fee);				//标价金额
			map.put("cash_fee_ch", cash_fee);				//现金金额
			map.put("time_end_ch", time_end);				//支付完成时间
			ResultDataWrap resultDataWrap=new ResultDataWrap();
			resultDataWrap.putData(map);
			return resultDataWrap;
		}
		// returnMsg returns return_msg itself, or the WxInfo translation of err_code when
		// return_msg is OK.
		return new ResultDataWrap(ResultCode.c_505,returnMsg(map));
	}
	/**
	 * 关闭微信订单
	 * @param out_trade_no
	 * @return
	 */
	public ResultDataWrap closeOrder(String out_trade_no){
		// Closes by merchant order number only, following the same sign, post and verify steps as
		// the query.
		SortedMap<String,Object> map = new TreeMap<String, Object>();
		map.put("appid", wxInfo.getAppId());
		map.put("mch_id", wxInfo.getMchid());
		map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		map.put("nonce_str", JUUID.getUUID());
		String sign=wxSign.createSign("UTF-8", map);
		map.put("sign", sign);
		String xml=BindXML.buildXML(map);
		//发起请求
		String resultData=new WXRequest().URLPost("https://api.mch.weixin.qq.com/pay/closeorder",xml,false,null);
		map=BindXML.analysisXML(resultData);
		valiSign(map);
		// Success carries no data.
		if (map.get("return_code").equals("SUCCESS")&&map.get("result_code").equals("SUCCESS")) {
			return new ResultDataWrap();
		}
		return new ResultDataWrap(ResultCode.c_505,returnMsg(map));
	}
	/**
	 * 发起微信退款请求
	 * <p>受理成功并不代表退款成功，可以用查询退款接口获取退款状态</p>
	 * @param transaction_id  微信订单号
	 * @param out_trade_no	  商户订单号
	 * @param out_refund_no   退款商户号
	 * @param total_fee		  订单总费用   单位(分)
	 * @param refund_fee	  退款总费用   单位(分)
	 * @param op_user_id	  默认操作员 商户号
	 * @return
	 */
	public ResultDataWrap refund(String transaction_id,String out_trade_no,String out_refund_no,
			int total_fee,int refund_fee,String op_user_id){
		// total_fee and refund_fee are integers in fen, converted to strings before signing.
		SortedMap<String,Object> map = new TreeMap<String, Object>();
		map.put("appid", wxInfo.getAppId());
		map.put("mch_id", wxInfo.getMchid());
		map.put("nonce_str", JUUID.getUUID());
		map.put("transaction_id", TypeConvert.speacToString(transaction_id));
		map.put("out_trade_no",TypeConvert.speacToString(out_trade_no));
		map.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
		map.put("total_fee", TypeConvert.speacToString(total_fee));
		map.put("refund_fee", TypeConvert.speacToString(refund_fee));
		map.put("op_user_id", TypeConvert.speacToString(op_user_id));
		String sign=wxSign.createSign("UTF-8", map);
		map.put("sign", sign);
		String xml=BindXML.buildXML(map);
		
		//发起请求
		String resultData=certificateHttpRequest.sendPost("https://api.mch.weixin.qq.com/secapi/pay/refund", xml);
		map=BindXML.analysisXML(resultData);
		System.err.println(map.toString());
		valiSign(map);
		System.err.println(map.toString());
		if (map.get("return_code").equals("SUCCESS")&&map.get("result_code").equals("SUCCESS")) {
			try {
				// refund_channel may be missing. map.get then returns null and toString throws,
				// and the catch labels the refund with the ORIGINAL channel description.
				String refund_channel=map.get("refund_channel").toString();
				map.put("refund_channel_ch", wxInfo.getRefundType(refund_channel));
			} catch (Exception e) {
				map.put("refund_channel_ch", wxInfo.getRefundType("ORIGINAL"));
			}
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			resultDataWrap.putData(map);
			return resultDataWrap;
		}
		return new ResultDataWrap(ResultCode.c_505,returnMsg(map));
	}
	/**
	 * 查询退款
	 * @param transaction_id	微信订单号
	 * @param out_trade_no      商户订单号
	 * @param out_refund_no     商户退款单号
	 * @param refund_id			微信退款单号
	 * @return
	 */
	public ResultDataWrap queryRefund(String transaction_id,String out_trade_no ,String out_refund_no,String refund_id){
		SortedMap<String,Object> map = new TreeMap<String, Object>();
		map.put("appid", wxInfo.getAppId());
		map.put("mch_id", wxInfo.getMchid());
		map.put("transaction_id", TypeConvert.speacToString(transaction_id));
		map.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		map.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
		map.put("refund_id",TypeConvert.speacToString(refund_id));
		map.put("nonce_str", JUUID.getUUID());
		String sign=wxSign.createSign("UTF-8", map);
		map.put("sign", sign);
		String xml=BindXML.buildXML(map);
		
		//发起请求
		String resultData=new WXRequest().URLPost("https://api.mch.weixin.qq.com/pay/refundquery",xml,false,null);
		map=BindXML.analysisXML(resultData);
		valiSign(map);
		// Only return_code is checked here, so a reply whose result_code reports a failure is
		// still returned as data for the caller to inspect.
		if (map.get("return_code").equals("SUCCESS")) {
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			resultDataWrap.putData(map);
			return resultDataWrap;			
		}
		return new ResultDataWrap(ResultCode.c_505,returnMsg(map));
	}
	/**
	 * 获取微信账单信息
	 * 交易时间	     公众账号ID         商户号	             子商户号	                      设备号	                微信订单号	
	 * 商户订单号	     用户标识	        交易类型	             交易状态	                    付款银行	                货币种类	
	 * 总金额	         代金券或立减优惠金额	     微信退款订单号	    商户退款单号	        退款金额	                                      
	 * 代金券或立减优惠退款金额	退款类型	    退款状态	         商品名称	             商户数据包(商户申请微信支付后，
	 * 用户输入的自定义参数)	手续费	费率	  每一笔信息都用"`"字符进行了分割处理！请自行对数据进行有效拆分！最后一列是总信息用"|"字符进行分割处理！
	 * <p>若传入的bill_date值小于微信支付达到日期时，会返回404！</p>
	 * @param bill_date    日期 必传参数 例：时间 2017年9月24日 则传入 20170924 参数 
	 * @param bill_type	   非必传， 默认参数  SUCCESS
	 * @param tar_type	   非必传	默认参数   GZIP
	 * @return
	 */
	public ResultDataWrap downloadBill(String bill_date,String bill_type,String tar_type) {
		//验证必传参数
		if (TypeConvert.isNull(bill_type)) {
			// Null or empty values become SUCCESS and GZIP before signing, so the defaults are
			// part of the signed request.
			bill_type="SUCCESS";						//非必传 默认参数   Success，返回当日成功支付的订单    REFUND，返回当日退款订单    ALL，返回当日所有订单信息
		}
		if (TypeConvert.isNull(tar_type)) {
			tar_type="GZIP";					//非必传 默认为GZIP
		}
			SortedMap<String,Object> map = new TreeMap<String, Object>();
			map.put("appid", wxInfo.getAppId());
			map.put("mch_id", wxInfo.getMchid());
			map.put("bill_date", bill_date);
			map.put("bill_type", bill_type);
			map.put("tar_type", tar_type);
			map.put("nonce_str", JUUID.getUUID());
			String sign=wxSign.createSign("UTF-8", map);
			map.put("sign", sign);
			String xml=BindXML.buildXML(map);
			//发起请求
			String resultData=new WXRequest().URLPost("https://api.mch.weixin.qq.com/pay/downloadbill",xml,true,".gzip");
		// A reply containing "<xml>" is parsed and verified like the other calls; any other reply
		// is handed back unparsed as the result data.
		if (resultData.contains("<xml>")) {
			//进一步判断是否请求成功
			map=BindXML.analysisXML(resultData);
			valiSign(map);
			if (map.get("return_code").equals("SUCCESS")) {
				ResultDataWrap resultDataWrap = new ResultDataWrap();
				resultDataWrap.putData(map);
				return resultDataWrap;			
			}
			return new ResultDataWrap(ResultCode.c_505,returnMsg(map));
		}
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			//反回路径
			resultDataWrap.putData(resultData);
			return resultDataWrap;
	}
	//private ======================================================================================
	//验证签名常用方法
	private Object valiSign(SortedMap<String,Object> map){
		// Verification runs only when return_code is SUCCESS; FAIL replies pass through unchanged.
		if (map.get("return_code").equals("SUCCESS")) {
			String signature=map.get("sign").toString();
			// sign is removed before recomputing because the signature covers the other fields,
			// not itself. After a match, the map handed to the caller no longer holds sign.
			map.remove("sign");
			String sign=wxSign.createSign("UTF-8", map);
			if (!signature.equals(sign)) {
				//签名不符时，在原 map 中改写为失败结果
				map.clear();
				map.put("return_code", "FAIL");
				map.put("return_msg", "签名有误");
			}
		}
		return map;
	}
	
	//构成错误消息常用方法
	protected String returnMsg(SortedMap<String, Object> map){
		//如果额错误信息是 OK，则判断是什么请求错了
		return map.get("return_msg").toString().equals("OK")?wxInfo.getErrorMsg(map.get("err_code").toString()):map.get("return_msg").toString();
	}
}

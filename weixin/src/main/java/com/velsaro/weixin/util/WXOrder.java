/*
 * Prepares unified-order payment data and calls the WeChat Pay order query, close, refund, refund
 * query and bill download endpoints. Each network method builds a TreeMap with appid, the merchant
 * id from wxInfo and a fresh nonce, signs it with the pay key, turns it into XML and posts it. The
 * reply XML is parsed back into a map and passed through valiSign. return_code, and for some calls
 * result_code, then picks between a data-carrying ResultDataWrap and one with code c_505 and text
 * from returnMsg. createWxOrder sends nothing; it checks inputs, fills defaults and returns a
 * WXPayInfo.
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
	private WxInfo wxInfo;
	private CertificateHttpRequest certificateHttpRequest;

	public WXOrder(WxInfo wxInfo, CertificateHttpRequest certificateHttpRequest) {
		super();
		this.wxInfo = wxInfo;
		this.certificateHttpRequest = certificateHttpRequest;
	}

	/**
	 * One generator per WXOrder instance, shared by every createWxOrder call on it; its nextId
	 * supplies the suffix of generated out_trade_no values.
	 */
	private UniqueOrderGenerate uniqueOrderGenerate = new UniqueOrderGenerate(0, 0);

	/**
	 * 微信统一下单接口
	 * 
	 * 此方法自动从当前request上下文获取客户端ip地址,请确保方法执行处于web依赖环境,若client不是当前后台应用请单独设置spbill_create_ip
	 */
	public WXPayInfo createWxOrder(WXOrderMustFillRequest wxOrderMustFillRequest,
			WXOrderSelectiveFillRequest wxOrderSelectiveFillRequest) throws Exception {
		// The request objects' setX methods are called for their return values, which are the
		// order fields to use.
		String body = wxOrderMustFillRequest.setBody();
		String out_trade_no = wxOrderMustFillRequest.setOutTradeNo();
		int total_fee = wxOrderMustFillRequest.setTotalFee();
		String spbill_create_ip = wxOrderMustFillRequest.setSpbillCreateIp();
		String notify_url = wxOrderMustFillRequest.setNotifyUrl();
		String trade_type = wxOrderMustFillRequest.setTradeType();

		// trade_type must be settled first, because the product_id and openId checks below compare
		// against it.
		if (TypeConvert.isNull(trade_type)) {
			trade_type = "APP";
		}

		String product_id = wxOrderSelectiveFillRequest.setProductId();
		// Checks run in a fixed order (product_id, openId, body, totalFee, ip, notifyUrl), so the
		// first missing value decides which exception message is thrown.
		if (trade_type.equals("NATIVE") && TypeConvert.isNull(product_id)) {
			throw new Exception("product_id 必须设置");
		}

		String openid = wxOrderSelectiveFillRequest.setOpenId();
		if (trade_type.equals("JSAPI") && TypeConvert.isNull(openid)) {
			throw new Exception("openId 必须设置");
		}

		if (TypeConvert.isNull(body)) {
			throw new Exception("body 必须设置");
		}
		// out_trade_no 为空时自动生成
		if (TypeConvert.isNull(out_trade_no)) {
			// Builds an eight-digit yyyyMMdd prefix followed directly by the generator's next id.
			out_trade_no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
					+ uniqueOrderGenerate.nextId();
		}

		if (TypeConvert.isNull(total_fee)) {
			throw new Exception("totalFee 必须设置");
		}

		// 客户端ip设置规则,当client不是当前后台应用时,优先获取外部设置的值,否则如之前所说需处于web环境自动从request中获取,若不是请在外部自行实现获取或转换规则再设置进来
		if (TypeConvert.isNull(spbill_create_ip)) {
			// An explicit spbill_create_ip wins; only when it is empty is the client address read
			// from the current request via BeanContextHolder, which needs a web request context.
			spbill_create_ip = IpUtil.getIpAddress(BeanContextHolder.getRequest());
			if (TypeConvert.isNull(spbill_create_ip)) {
				throw new Exception("spbillCreateIp 必须设置");
			}
		}
		if (TypeConvert.isNull(notify_url)) {
			// A per-call notify_url takes precedence over the configured one; the exception is
			// thrown only when both are empty.
			if (TypeConvert.isNull(wxInfo.getNotityUrl())) {
				throw new Exception("notifyUrl 必须设置");
			}

			notify_url = wxInfo.getNotityUrl();
		}

		// Arguments must follow the WXPayInfo constructor order. When absent, time_start is now
		// and time_expire is now plus 24 hours, both as yyyyMMddHHmmss; now is read separately for
		// each.
		return new WXPayInfo(TypeConvert.speacToString(wxOrderSelectiveFillRequest.setDeviceInfo()),
				body,
				TypeConvert.speacToString(wxOrderSelectiveFillRequest.setDetail()),
				TypeConvert.speacToString(wxOrderSelectiveFillRequest.setAttach()),
				out_trade_no,
				total_fee,
				spbill_create_ip,
				notify_url,
				trade_type,
				TypeConvert.isNull(wxOrderSelectiveFillRequest.setTimeStart())
						? LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
						: wxOrderSelectiveFillRequest.setTimeStart(),
				TypeConvert.isNull(wxOrderSelectiveFillRequest.setTimeExpire())
						? LocalDateTime.now().plusHours(24)
								.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
						: wxOrderSelectiveFillRequest.setTimeExpire(),
				TypeConvert.speacToString(wxOrderSelectiveFillRequest.setGoodsTag()),
				product_id,
				openid);
	}

	/**
	 * 查询订单
	 * 
	 * @param transaction_id
	 *            微信的订单号
	 * @param out_trade_no
	 *            商户系统内部的订单号
	 */
	public ResultDataWrap queryWXOrderInfo(String appid,String transaction_id, String out_trade_no) {

		// TreeMap keeps the keys in ascending order, so signing and XML building see the
		// parameters sorted by name.
		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("appid", appid);
		packageParams.put("mch_id", wxInfo.getMchid());
		packageParams.put("transaction_id", TypeConvert.speacToString(transaction_id));
		packageParams.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		packageParams.put("nonce_str", JUUID.getUUID());
		// The signature is computed before "sign" is added, so it covers every other parameter but
		// not itself.
		String sign = WXSign.createSign(packageParams, wxInfo.getPayKey());
		packageParams.put("sign", sign);
		String requestXML = BindXML.buildXML(packageParams);

		String resp = WXRequest.URLPost(wxInfo.orderquery, requestXML, false, null);

		// The parsed reply replaces the request map from here on.
		packageParams = BindXML.analysisXML(resp);
		packageParams = valiSign(packageParams);

		// return_code reports communication success and result_code business success; both must be
		// SUCCESS. Amounts below go from fen to yuan, e.g. total_fee 1250 becomes 12.5, and a
		// missing amount becomes 0.
		if (packageParams.get("return_code").equals("SUCCESS")
				&& packageParams.get("result_code").equals("SUCCESS")) {
			/**
			 * SUCCESS—支付成功 REFUND—转入退款 NOTPAY—未支付 CLOSED—已关闭 REVOKED—已撤销（刷卡支付）
			 * USERPAYING--用户支付中 PAYERROR--支付失败(其他原因，如银行返回失败)
			 */
			String trade_state = wxInfo.getPayTradeState(packageParams.get("trade_state").toString());
			/**
			 * 付款银行
			 */
			String bank_type = TypeConvert.isNull(packageParams.get("bank_type")) ? ""
					: BankType.getBankType(packageParams.get("bank_type").toString());
			/**
			 * 订单总金额，单位为分
			 */
			Double total_fee = TypeConvert.isNull(packageParams.get("total_fee")) ? 0D
					: Integer.valueOf(packageParams.get("total_fee").toString()) / 100.0;
			/**
			 * 订单金额单位为分
			 */
			Double cash_fee = TypeConvert.isNull(packageParams.get("cash_fee")) ? 0D
					: Integer.valueOf(packageParams.get("cash_fee").toString()) / 100.0;
			// A 14-character yyyyMMddHHmmss value is reshaped to yyyy-MM-dd HH:mm:ss by fixed
			// substring offsets; an empty value stays empty.
			String time_end = TypeConvert.isNull(packageParams.get("time_end")) ? ""
					: packageParams.get("time_end").toString();
			// 整理时间
			time_end = time_end.equals("")
					? ""
					: time_end.substring(0, 4) + "-" + time_end.substring(4, 6) + "-" + time_end.substring(6, 8) + " "
							+ time_end.substring(8, 10) + ":" + time_end.substring(10, 12) + ":"
							+ time_end.substring(12, 14);

			// 最后是效验成功，并整理一下类型
			packageParams.put("trade_state_ch", trade_state);
			// The original fields are kept; the readable values are added beside them under keys
			// ending in _ch.
			packageParams.put("bank_type_ch", bank_type);
			packageParams.put("total_fee_ch", total_fee);
			packageParams.put("cash_fee_ch", cash_fee);
			packageParams.put("time_end_ch", time_end);
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			resultDataWrap.putData(packageParams);
			return resultDataWrap;
		}
		// Reached on a communication failure, a business failure or a signature mismatch reported
		// by valiSign.
		return new ResultDataWrap(ResultCode.c_505, returnMsg(packageParams));
	}

	/**
	 * 关闭订单
	 */
	public ResultDataWrap closeOrder(String appid, String out_trade_no) {

		// The order is identified by out_trade_no alone here.
		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("appid", appid);
		packageParams.put("mch_id", wxInfo.getMchid());
		packageParams.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		packageParams.put("nonce_str", JUUID.getUUID());
		String sign = WXSign.createSign(packageParams, wxInfo.getPayKey());
		packageParams.put("sign", sign);
		String requestXML = BindXML.buildXML(packageParams);

		String resp = WXRequest.URLPost(wxInfo.closeorder, requestXML, false, null);

		packageParams = BindXML.analysisXML(resp);
		packageParams = valiSign(packageParams);
		// As with the query, both codes must be SUCCESS for an empty success result.
		if (packageParams.get("return_code").equals("SUCCESS")
				&& packageParams.get("result_code").equals("SUCCESS")) {
			return new ResultDataWrap();
		}
		return new ResultDataWrap(ResultCode.c_505, returnMsg(packageParams));
	}

	/**
	 * 退款，请求使用双向证书。
	 *
	 * @param transaction_id
	 *            微信订单号
	 * @param out_trade_no
	 *            商户订单号 商户系统内部的订单号，
	 * @param out_refund_no
	 *            商户退款单号 商户系统内部的退款单号
	 * @param total_fee
	 *            订单金额 订单总金额，单位为分
	 * @param refund_fee
	 *            退款金额，单位为分
	 * @param op_user_id
	 *            操作员
	 */
	public ResultDataWrap refund(String appid, String transaction_id, String out_trade_no, String out_refund_no,
			int total_fee, int refund_fee, String op_user_id) {
		// The int amounts are passed through speacToString like the other fields before signing.
		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("appid", appid);
		packageParams.put("mch_id", wxInfo.getMchid());
		packageParams.put("nonce_str", JUUID.getUUID());
		packageParams.put("transaction_id", TypeConvert.speacToString(transaction_id));
		packageParams.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		packageParams.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
		packageParams.put("total_fee", TypeConvert.speacToString(total_fee));
		packageParams.put("refund_fee", TypeConvert.speacToString(refund_fee));
		packageParams.put("op_user_id", TypeConvert.speacToString(op_user_id));

		String sign = WXSign.createSign(packageParams, wxInfo.getPayKey());
		packageParams.put("sign", sign);
		String requestXML = BindXML.buildXML(packageParams);

		// Refund needs the mutual certificate, so it goes through certificateHttpRequest instead
		// of WXRequest.URLPost.
		String resp = certificateHttpRequest.sendPost(wxInfo.refund, requestXML);

		packageParams = BindXML.analysisXML(resp);
		packageParams = valiSign(packageParams);

		// Only return_code is checked, so a business failure still comes back as data; callers
		// must read result_code from the map themselves.
		if (packageParams.get("return_code").equals("SUCCESS")) {
			String refund_channel = TypeConvert.speacToString(packageParams.get("refund_channel"));
			// The refund channel code is mapped to text through wxInfo and stored under
			// refund_channel_ch.
			packageParams.put("refund_channel_ch", wxInfo.getRefundType(refund_channel));
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			resultDataWrap.putData(packageParams);
			return resultDataWrap;
		}
		return new ResultDataWrap(ResultCode.c_505, returnMsg(packageParams));
	}

	/**
	 * 查询退款 提交退款申请后，通过调用该接口查询退款状态。
	 *
	 * @param transaction_id
	 *            微信订单号
	 * @param out_trade_no
	 *            商户订单号
	 * @param out_refund_no
	 *            商户退款单号 商户系统内部的退款单号
	 * @param refund_id
	 *            微信退款单号
	 */
	public ResultDataWrap queryRefund(String appid, String transaction_id, String out_trade_no, String out_refund_no,
			String refund_id) {
		// Any of the four identifiers may be passed empty; all are sent.
		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("appid", appid);
		packageParams.put("mch_id", wxInfo.getMchid());
		packageParams.put("transaction_id", TypeConvert.speacToString(transaction_id));
		packageParams.put("out_trade_no", TypeConvert.speacToString(out_trade_no));
		packageParams.put("out_refund_no", TypeConvert.speacToString(out_refund_no));
		packageParams.put("refund_id", TypeConvert.speacToString(refund_id));
		packageParams.put("nonce_str", JUUID.getUUID());
		String sign = WXSign.createSign(packageParams, wxInfo.getPayKey());
		packageParams.put("sign", sign);
		String requestXML = BindXML.buildXML(packageParams);
		String resp = WXRequest.URLPost(wxInfo.refundquery, requestXML, false, null);
		packageParams = BindXML.analysisXML(resp);
		packageParams = valiSign(packageParams);

		// As with refund, only return_code decides the branch; result_code is left in the returned
		// data.
		if (packageParams.get("return_code").equals("SUCCESS")) {
			ResultDataWrap resultDataWrap = new ResultDataWrap();
			resultDataWrap.putData(packageParams);
			return resultDataWrap;
		}
		return new ResultDataWrap(ResultCode.c_505, returnMsg(packageParams));
	}

	/**
	 * 下载对账单
	 *
	 * @param bill_date
	 *            下载对账单的日期:yyyyMMdd
	 * @param bill_type
	 *            ALL,SUCCESS,REVOKED,REFUND,RECHARGE_REFUND
	 * @return 非通用返回信息
	 */
	public ResultDataWrap downloadBill(String appid, String bill_date, String bill_type, String tar_type) {

		// bill_type defaults to SUCCESS and tar_type to GZIP when not supplied.
		if (TypeConvert.isNull(bill_type)) {
			bill_type = "SUCCESS";
		}
		if (TypeConvert.isNull(tar_type)) {
			tar_type = "GZIP";
		}

		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("appid", appid);
		packageParams.put("mch_id", wxInfo.getMchid());
		packageParams.put("bill_date", bill_date);
		packageParams.put("bill_type", bill_type);
		packageParams.put("tar_type", tar_type);
		packageParams.put("nonce_str", JUUID.getUUID());
		String sign = WXSign.createSign(packageParams, wxInfo.getPayKey());
		packageParams.put("sign", sign);
		String requestXML = BindXML.buildXML(packageParams);
		// Unlike the other calls, this passes true and a ".gzip" suffix to URLPost.
		String resp = WXRequest.URLPost(wxInfo.downloadbill, requestXML, true, ".gzip");

		// 如果包含<xml> 说明出错,直接返回信息
		if (resp.contains("<xml>")) {

			// An XML reply is handled like the other calls: parsed, signature-checked and mapped
			// to success or c_505.
			packageParams = BindXML.analysisXML(resp);
			packageParams = valiSign(packageParams);

			if (packageParams.get("return_code").equals("SUCCESS")) {
				ResultDataWrap resultDataWrap = new ResultDataWrap();
				resultDataWrap.putData(packageParams);
				return resultDataWrap;
			}
			return new ResultDataWrap(ResultCode.c_505, returnMsg(packageParams));
		}
		/**
		 * 若一切都正常返回,文件数据直接装进data
		 */

		ResultDataWrap resultDataWrap = new ResultDataWrap();
		// Here data is the raw response string, not a map, so callers must handle both shapes from
		// this method.
		resultDataWrap.putData(resp);
		return resultDataWrap;
	}

	/**
	 * 验证签名 只有在通信标识 return_code 返回 SUCCESS 情况下才处理
	 *
	 */
	private SortedMap<String, Object> valiSign(SortedMap<String, Object> packageParams) {
		// The signature is checked only when return_code is SUCCESS. "sign" is removed from the
		// map before recomputing, so the returned map no longer holds it even when it matches.
		if (packageParams.get("return_code").equals("SUCCESS")) {
			String sign = packageParams.get("sign").toString();
			packageParams.remove("sign");
			if (!sign.equals(WXSign.createSign(packageParams, wxInfo.getPayKey()))) {
				// On mismatch the whole reply is replaced by a FAIL map, so the callers'
				// return_code test fails and returnMsg yields this message.
				packageParams = new TreeMap<String, Object>();
				packageParams.put("return_code", "FAIL");
				packageParams.put("return_msg", "签名有误");
			}
		}
		return packageParams;
	}

	/**
	 * return_msg 为 OK 时返回 err_code 对应的错误信息，否则返回 return_msg
	 */
	protected String returnMsg(SortedMap<String, Object> packageParams) {
		// When return_msg is OK, the text comes from wxInfo.getErrorMsg for err_code; otherwise
		// return_msg itself is returned.
		return packageParams.get("return_msg").toString().equals("OK")
				? wxInfo.getErrorMsg(packageParams.get("err_code").toString())
				: packageParams.get("return_msg").toString();
	}

}

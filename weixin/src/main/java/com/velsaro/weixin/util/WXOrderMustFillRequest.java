package com.velsaro.weixin.util;

/**
 * 生成微信订单 必填方法
 */
public abstract  class WXOrderMustFillRequest {
	//必填方法================================================
		//商品描述
		public abstract String setBody(); 
		//订单号(应和微信保存一直)
		public abstract String setOutTradeNo();
		//标价金额(订单总金额，单位为分)
		public abstract int setTotalFee();
		//终端IP
		public abstract String setSpbillCreateIp();
		//回调地址(必填：set ,未填 ：不set，默认为 NotityUrl地址)
		public abstract String setNotifyUrl();
		//交易类型
		public abstract String setTradeType();

}

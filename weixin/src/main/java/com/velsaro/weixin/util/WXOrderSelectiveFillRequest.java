package com.velsaro.weixin.util;

/**
 * 生成微信订单  选填方法
 */
public abstract class WXOrderSelectiveFillRequest {
	//选填方法（包括二维码）==========================================
		//设备号
		public abstract String setDeviceInfo();
		//商品详情
		public abstract String setDetail();
		//附加数据
		public abstract String setAttach();
		//订单生成时间
		public abstract String setTimeStart();
		//订单失效时间
		public abstract String setTimeExpire();
		//商品标记
		public abstract String setGoodsTag();
		//订单产品二维码
		public abstract String setProductId();
		//openId(公众号支付需要)
		public abstract String setOpenId();

}

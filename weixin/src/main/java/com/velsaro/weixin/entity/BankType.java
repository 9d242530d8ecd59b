/*
 * Turns a bank card type code into a readable Chinese label: the card's issuer name followed by a
 * card kind in parentheses. The single static method is a lookup with no state, so callers can
 * call it from anywhere, in any order, without setting anything up first. Every known code maps to
 * exactly one label, and any other code gives an empty string.
 */
package com.velsaro.weixin.entity;

/**
 * A holder for the lookup only; it has no fields, and the method is static, so no instance is ever
 * needed.
 */
public class BankType {

	/**
	 * @Title getBankType
	 * @Desc 根据银行编码获取银行名称
	 * @param bankType
	 * @return String
	 */
	public static String getBankType(String bankType) {
		// The initial empty string is always overwritten, because every case and the default
		// branch assign the result before the switch ends.
		String bankTypeCode = "";
		
		// A Java switch on a String calls hashCode on the argument, so a null code throws
		// NullPointerException here instead of returning the empty string.
		switch (bankType) {
		// Codes are a bank prefix plus "_DEBIT" or "_CREDIT", and the label's parenthesised suffix
		// follows that ending: "ICBC_DEBIT" gives a label ending in "(借记卡)", while "ICBC_CREDIT"
		// gives one ending in "(信用卡)".
		case "ICBC_DEBIT":bankTypeCode = "工商银行(借记卡)";break;			
		case "ICBC_CREDIT":bankTypeCode = "工商银行(信用卡)";break;
		case "ABC_DEBIT":bankTypeCode = "农业银行(借记卡)";break;			
		case "ABC_CREDIT":bankTypeCode = "农业银行(信用卡)";break;
		case "PSBC_DEBIT":bankTypeCode = "邮政储蓄银行(借记卡)";break;			
		case "PSBC_CREDIT":bankTypeCode = "邮政储蓄银行(信用卡)";break;
		case "CCB_DEBIT":bankTypeCode = "建设银行(借记卡)";break;			
		case "CCB_CREDIT":bankTypeCode = "建设银行(信用卡)";break;
		case "CMB_DEBIT":bankTypeCode = "招商银行(借记卡)";break;			
		case "CMB_CREDIT":bankTypeCode = "招商银行(信用卡)";break;
		case "BOC_DEBIT":bankTypeCode = "中国银行(借记卡)";break;			
		case "BOC_CREDIT":bankTypeCode = "中国银行(信用卡)";break;
		// Some prefixes, such as COMM, appear with only one suffix, so "COMM_CREDIT" is not listed
		// and returns the empty string.
		case "COMM_DEBIT":bankTypeCode = "交通银行(借记卡)";break;			
		case "SPDB_DEBIT":bankTypeCode = "浦发银行(借记卡)";break;
		case "SPDB_CREDIT":bankTypeCode = "浦发银行(信用卡)";break;			
		case "GDB_DEBIT":bankTypeCode = "广发银行(借记卡)";break;
		case "GDB_CREDIT":bankTypeCode = "广发银行(信用卡)";break;			
		case "CMBC_DEBIT":bankTypeCode = "民生银行(借记卡)";break;
		case "CMBC_CREDIT":bankTypeCode = "民生银行(信用卡)";break;			
		case "PAB_DEBIT":bankTypeCode = "平安银行(借记卡)";break;
		case "PAB_CREDIT":bankTypeCode = "平安银行(信用卡)";break;			
		case "CEB_DEBIT":bankTypeCode = "光大银行(借记卡)";break;
		case "CEB_CREDIT":bankTypeCode = "光大银行(信用卡)";break;			
		case "CIB_DEBIT":bankTypeCode = "兴业银行(借记卡)";break;
		case "CIB_CREDIT":bankTypeCode = "兴业银行(信用卡)";break;			
		case "CITIC_DEBIT":bankTypeCode = "中信银行(借记卡)";break;
		case "CITIC_CREDIT":bankTypeCode = "中信银行(信用卡)";break;			
		case "BOSH_DEBIT":bankTypeCode = "上海银行(借记卡)";break;
		case "BOSH_CREDIT":bankTypeCode = "上海银行(信用卡)";break;			
		case "CRB_DEBIT":bankTypeCode = "华润银行(借记卡)";break;
		case "HZB_DEBIT":bankTypeCode = "杭州银行(借记卡)";break;			
		case "HZB_CREDIT":bankTypeCode = "杭州银行(信用卡)";break;
		case "BSB_DEBIT":bankTypeCode = "包商银行(借记卡)";break;			
		case "BSB_CREDIT":bankTypeCode = "包商银行(信用卡)";break;
		case "CQB_DEBIT":bankTypeCode = "重庆银行(借记卡)";break;			
		case "SDEB_DEBIT":bankTypeCode = "顺德农商行(借记卡)";break;
		case "SZRCB_DEBIT":bankTypeCode = "深圳农商银行(借记卡)";break;			
		case "HRBB_DEBIT":bankTypeCode = "哈尔滨银行(借记卡)";break;
		case "BOCD_DEBIT":bankTypeCode = "成都银行(借记卡)";break;			
		case "GDNYB_DEBIT":bankTypeCode = "南粤银行(借记卡)";break;
		case "GDNYB_CREDIT":bankTypeCode = "南粤银行(信用卡)";break;			
		case "GZCB_DEBIT":bankTypeCode = "广州银行(借记卡)";break;
		case "GZCB_CREDIT":bankTypeCode = "广州银行(信用卡)";break;			
		case "JSB_DEBIT":bankTypeCode = "江苏银行(借记卡)";break;
		case "JSB_CREDIT":bankTypeCode = "江苏银行(信用卡)";break;			
		case "NBCB_DEBIT":bankTypeCode = "宁波银行(借记卡)";break;
		case "NBCB_CREDIT":bankTypeCode = "宁波银行(信用卡)";break;			
		case "NJCB_DEBIT":bankTypeCode = "南京银行(借记卡)";break;
		case "JZB_DEBIT":bankTypeCode = "晋中银行(借记卡)";break;			
		case "KRCB_DEBIT":bankTypeCode = "昆山农商(借记卡)";break;
		case "LJB_DEBIT":bankTypeCode = "龙江银行(借记卡)";break;			
		case "LNNX_DEBIT":bankTypeCode = "辽宁农信(借记卡)";break;
		case "LZB_DEBIT":bankTypeCode = "兰州银行(借记卡)";break;			
		case "WRCB_DEBIT":bankTypeCode = "无锡农商(借记卡)";break;
		case "ZYB_DEBIT":bankTypeCode = "中原银行(借记卡)";break;			
		case "ZJRCUB_DEBIT":bankTypeCode = "浙江农信(借记卡)";break;
		case "WZB_DEBIT":bankTypeCode = "温州银行(借记卡)";break;			
		case "XAB_DEBIT":bankTypeCode = "西安银行(借记卡)";break;
		case "JXNXB_DEBIT":bankTypeCode = "江西农信(借记卡)";break;			
		case "NCB_DEBIT":bankTypeCode = "宁波通商银行(借记卡)";break;
		case "NYCCB_DEBIT":bankTypeCode = "南阳村镇银行(借记卡)";break;			
		case "NMGNX_DEBIT":bankTypeCode = "内蒙古农信(借记卡)";break;
		case "SXXH_DEBIT":bankTypeCode = "陕西信合(借记卡)";break;			
		// The order of the cases does not matter, because each label is distinct and each case
		// ends in break. That is why a debit code such as "SRCB_DEBIT" can sit far below its
		// credit pair and still resolve the same way.
		case "SRCB_CREDIT":bankTypeCode = "上海农商银行(信用卡)";break;
		case "SJB_DEBIT":bankTypeCode = "盛京银行(借记卡)";break;			
		case "SDRCU_DEBIT":bankTypeCode = "山东农信(借记卡)";break;
		case "SRCB_DEBIT":bankTypeCode = "上海农商银行(借记卡)";break;			
		case "SCNX_DEBIT":bankTypeCode = "四川农信(借记卡)";break;
		case "QLB_DEBIT":bankTypeCode = "齐鲁银行(借记卡)";break;			
		case "QDCCB_DEBIT":bankTypeCode = "青岛银行(借记卡)";break;
		case "PZHCCB_DEBIT":bankTypeCode = "攀枝花银行(借记卡)";break;			
		case "ZJTLCB_DEBIT":bankTypeCode = "浙江泰隆银行(借记卡)";break;
		case "TJBHB_DEBIT":bankTypeCode = "天津滨海农商行(借记卡)";break;			
		case "WEB_DEBIT":bankTypeCode = "微众银行(借记卡)";break;
		case "YNRCCB_DEBIT":bankTypeCode = "云南农信(借记卡)";break;			
		case "WFB_DEBIT":bankTypeCode = "潍坊银行(借记卡)";break;
		case "WHRC_DEBIT":bankTypeCode = "武汉农商行(借记卡)";break;			
		case "ORDOSB_DEBIT":bankTypeCode = "鄂尔多斯银行(借记卡)";break;
		case "XJRCCB_DEBIT":bankTypeCode = "新疆农信银行(借记卡)";break;			
		case "ORDOSB_CREDIT":bankTypeCode = "鄂尔多斯银行(信用卡)";break;
		case "CSRCB_DEBIT":bankTypeCode = "常熟农商银行(借记卡)";break;			
		case "JSNX_DEBIT":bankTypeCode = "江苏农商行(借记卡)";break;
		case "GRCB_CREDIT":bankTypeCode = "广州农商银行(信用卡)";break;			
		case "GLB_DEBIT":bankTypeCode = "桂林银行(借记卡)";break;
		case "GDRCU_DEBIT":bankTypeCode = "广东农信银行(借记卡)";break;			
		case "GDHX_DEBIT":bankTypeCode = "广东华兴银行(借记卡)";break;
		case "FJNX_DEBIT":bankTypeCode = "福建农信银行(借记卡)";break;			
		case "DYCCB_DEBIT":bankTypeCode = "德阳银行(借记卡)";break;
		case "DRCB_DEBIT":bankTypeCode = "东莞农商行(借记卡)";break;			
		case "CZCB_DEBIT":bankTypeCode = "稠州银行(借记卡)";break;
		case "CZB_DEBIT":bankTypeCode = "浙商银行(借记卡)";break;			
		case "CZB_CREDIT":bankTypeCode = "浙商银行(信用卡)";break;
		case "GRCB_DEBIT":bankTypeCode = "广州农商银行(借记卡)";break;			
		case "CSCB_DEBIT":bankTypeCode = "长沙银行(借记卡)";break;
		case "CQRCB_DEBIT":bankTypeCode = "重庆农商银行(借记卡)";break;			
		case "CBHB_DEBIT":bankTypeCode = "渤海银行(借记卡)";break;
		case "BOIMCB_DEBIT":bankTypeCode = "内蒙古银行(借记卡)";break;			
		case "BOD_DEBIT":bankTypeCode = "东莞银行(借记卡)";break;
		case "BOD_CREDIT":bankTypeCode = "东莞银行(信用卡)";break;			
		case "BOB_DEBIT":bankTypeCode = "北京银行(借记卡)";break;
		case "BNC_DEBIT":bankTypeCode = "江西银行(借记卡)";break;			
		case "BJRCB_DEBIT":bankTypeCode = "北京农商行(借记卡)";break;
		// For a few codes the label keeps the Latin prefix as written instead of a Chinese name;
		// "AE_CREDIT" gives "AE(信用卡)".
		case "AE_CREDIT":bankTypeCode = "AE(信用卡)";break;			
		case "GYCB_CREDIT":bankTypeCode = "贵阳银行(信用卡)";break;
		case "JSHB_DEBIT":bankTypeCode = "晋商银行(借记卡)";break;			
		case "JRCB_DEBIT":bankTypeCode = "江阴农商行(借记卡)";break;
		case "JNRCB_DEBIT":bankTypeCode = "江南农商(借记卡)";break;			
		case "JLNX_DEBIT":bankTypeCode = "吉林农信(借记卡)";break;
		case "JLB_DEBIT":bankTypeCode = "吉林银行(借记卡)";break;			
		case "JJCCB_DEBIT":bankTypeCode = "九江银行(借记卡)";break;
		case "HXB_DEBIT":bankTypeCode = "华夏银行(借记卡)";break;			
		case "HXB_CREDIT":bankTypeCode = "华夏银行(信用卡)";break;
		case "HUNNX_DEBIT":bankTypeCode = "湖南农信(借记卡)";break;			
		case "HSB_DEBIT":bankTypeCode = "徽商银行(借记卡)";break;
		case "HSBC_DEBIT":bankTypeCode = "恒生银行(借记卡)";break;
		case "HRXJB_DEBIT":bankTypeCode = "华融湘江银行(借记卡)";break;
		case "HNNX_DEBIT":bankTypeCode = "河南农信(借记卡)";break;	
		case "HKBEA_DEBIT":bankTypeCode = "东亚银行(借记卡)";break;
		case "HEBNX_DEBIT":bankTypeCode = "河北农信(借记卡)";break;
		case "HBNX_DEBIT":bankTypeCode = "湖北农信(借记卡)";break;
		case "HBNX_CREDIT":bankTypeCode = "湖北农信(信用卡)";break;
		case "GYCB_DEBIT":bankTypeCode = "贵阳银行(借记卡)";break;
		case "GSNX_DEBIT":bankTypeCode = "甘肃农信(借记卡)";break;
		// The last three codes are credit-only, and their labels are the code's prefix followed by
		// "(信用卡)".
		case "JCB_CREDIT":bankTypeCode = "JCB(信用卡)";break;
		case "MASTERCARD_CREDIT":bankTypeCode = "MASTERCARD(信用卡)";break;
		case "VISA_CREDIT":bankTypeCode = "VISA(信用卡)";break;

		// Every code not listed lands here. Callers should treat an empty result as "unknown
		// code", since no listed code maps to an empty label.
		default:bankTypeCode = "";break;
		}
		
		// The method has a single exit point. The result is either one of the listed labels or the
		// empty string, and it is never null.
		return bankTypeCode;
	}
}

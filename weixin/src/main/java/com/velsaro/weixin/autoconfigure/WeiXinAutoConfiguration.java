package com.velsaro.weixin.autoconfigure;

import org.springframework.context.annotation.ComponentScan;

/**
 * The trailing comma in the array is legal Java; every bean under com.velsaro.weixin is picked up,
 * including TemplateMessage and WXRequestAddress.
 */
@ComponentScan(basePackages = {"com.velsaro.weixin",})
public class WeiXinAutoConfiguration {
}

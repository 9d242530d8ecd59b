/*
 * Spring configuration bean that binds each weixinpay setting to a field, with accessors generated
 * by Lombok's @Data; PlayerWX.getInstance() checks these values before falling back to a
 * properties file.
 */
package com.velsaro.weixin.entity;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class WXConfiguration {

    /**
     * A missing key injects the four-letter text null, not a Java null.
     */
    @Value("${weixinpay.token:null}")
    private String token;
    @Value("${weixinpay.appid:null}")
    private String appId;
    @Value("${weixinpay.mchid:null}")
    private String mchid;
    @Value("${weixinpay.key:null}")
    private String key;
    @Value("${weixinpay.domain:null}")
    private String domain;
    @Value("${weixinpay.notityUrl:null}")
    private String notityUrl;
    @Value("${weixinpay.certificateKey:null}")
    private String certificateKey;
    @Value("${weixinpay.certificateFile:null}")
    private String certificateFile;
}

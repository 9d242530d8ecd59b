/*
 * Computes the uppercase MD5 payment signature over a sorted parameter map followed by the
 * merchant key.
 */
package com.velsaro.weixin.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 微信支付签名 (MD5)
 */
public class WXSign {

    /**
     * 按key排序, 跳过空值和sign, 拼接 k=v&...&key=商户密钥, MD5后转大写
     */
    public static String createSign(SortedMap<String, Object> map, String key) {
        StringBuilder sb = new StringBuilder();
        // The SortedMap gives ascending key order for the signed string; e.g. {a=1, b=2, c=} with
        // key K hashes "a=1&b=2&key=K", because c is empty.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null || value.toString().isEmpty() || "sign".equals(entry.getKey())) {
                continue;
            }
            sb.append(entry.getKey()).append('=').append(value).append('&');
        }
        sb.append("key=").append(key);
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }
}

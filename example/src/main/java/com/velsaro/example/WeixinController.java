/*
 * Maps HTTP routes onto the injected WxGzh. GET /wx returns its message() result, and POST /wx
 * hands it two reply handlers. POST /notify chooses returnSuccess or returnFail from
 * valiPayLegitimate's return_code. GET /pay puts the query, the caller's address and this server's
 * /notify URL into one map for pay. Both handlers build their answer through
 * TemplateMessage.replyText.
 */
package com.velsaro.example;

import com.velsaro.util.datawrap.ResultDataWrap;
import com.velsaro.weixin.WxGzh;
import com.velsaro.weixin.message.TemplateMessage;
import com.velsaro.weixin.message.WxClickPush;
import com.velsaro.weixin.message.interfaces.ReplyText;
import com.velsaro.weixin.message.interfaces.event.SUBSCRIBE;
import com.velsaro.weixin.message.interfaces.event.TEXT;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Routes WeChat's calls to the library.
 */
@RestController
public class WeixinController {

    @Autowired
    private WxGzh wxGzh;

    @Autowired
    private TemplateMessage templateMessage;

    /** WeChat's server check. */
    @GetMapping("/wx")
    public String check() {
        return wxGzh.message();
    }

    /** Pushes: a welcome on subscribe, an echo of a text message. */
    @PostMapping("/wx")
    public String push() throws Exception {
        // Both handlers are made anew on each call, and each turns the received WxClickPush into
        // reply text through reply.
        SUBSCRIBE subscribe = new SUBSCRIBE() {
            public String handle(WxClickPush push) {
                return reply(push, "welcome");
            }
        };
        TEXT text = new TEXT() {
            public String handle(WxClickPush push) {
                return reply(push, "you said: " + push.getContent());
            }
        };
        // The handlers fill the second and sixth argument places, and every other place gets false
        // or null.
        return wxGzh.onMessage(false, null, subscribe, null, null, text, null);
    }

    /**
     * Wraps push and content in a ReplyText whose getters return them unchanged, then returns
     * replyText's result.
     */
    private String reply(WxClickPush push, String content) {
        return templateMessage.replyText(new ReplyText() {
            public WxClickPush getWxClickPush() {
                return push;
            }

            public String getContent() {
                return content;
            }
        });
    }

    /** Payment notifications. */
    @PostMapping("/notify")
    public Object paid() {
        // Comparing on the constant means a missing return_code takes the returnFail branch.
        Map<String, Object> result = wxGzh.valiPayLegitimate();
        return "SUCCESS".equals(result.get("return_code")) ? wxGzh.returnSuccess() : wxGzh.returnFail();
    }

    /**
     * Every parameter but product_id is required, so Spring answers 400 before this runs when one
     * is missing or total_fee is not an int.
     */
    @GetMapping("/pay")
    public ResultDataWrap pay(@RequestParam String out_trade_no, @RequestParam int total_fee, @RequestParam String body,
                              @RequestParam String trade_type, @RequestParam(required = false) String product_id,
                              HttpServletRequest request) {
        Map<String, Object> map = new HashMap<>();
        map.put("out_trade_no", out_trade_no);
        map.put("total_fee", total_fee);
        map.put("body", body);
        map.put("trade_type", trade_type);
        map.put("product_id", product_id);
        // getRemoteAddr gives the direct peer, which is the proxy's address when a proxy sits in
        // front.
        map.put("spbill_create_ip", request.getRemoteAddr());
        map.put("notify_url", ServletUriComponentsBuilder.fromCurrentContextPath().path("/notify").toUriString());
        return wxGzh.pay(map, null);
    }
}

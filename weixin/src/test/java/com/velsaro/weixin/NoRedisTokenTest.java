package com.velsaro.weixin;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsaro.TestApplication;
import com.velsaro.exception.core.other.ExceptionRedisInvalid;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** With neither a single Redis nor cluster nodes set, the basic token cannot be cached. */
@SpringBootTest(classes = TestApplication.class)
class NoRedisTokenTest {

    @Autowired
    private WxGzh wxGzh;

    @Test
    void basicTokenNeedsRedis() {
        // The context still starts without Redis. Only asking for the token fails, with
        // ExceptionRedisInvalid.
        assertThrows(ExceptionRedisInvalid.class, () -> wxGzh.getBasicsAccessToken());
    }
}

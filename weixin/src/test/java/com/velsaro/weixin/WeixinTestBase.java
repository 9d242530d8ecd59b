package com.velsaro.weixin;

import com.velsaro.TestApplication;

import com.velsaro.bean.core.BeanContextHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import wechat.stub.WeChatServer;

/**
 * The shared context: the library auto-configured in a Spring Boot application, a plain Redis of the
 * tests' own, and the WeChat stand-in on 127.0.0.1:443.
 */
@SpringBootTest(classes = TestApplication.class)
public abstract class WeixinTestBase {

    protected static final WeChatServer WECHAT;

    static {
        try {
            WECHAT = WeChatServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void redis(DynamicPropertyRegistry registry) throws Exception {
        // Every subclass points at the same plain Redis, so all of them get identical properties.
        int port = TestRedis.single().port;
        registry.add("spring.velsaro.redis.host", () -> "127.0.0.1");
        registry.add("spring.velsaro.redis.port", () -> port);
    }

    @Autowired
    private ApplicationContext context;

    /** The holder is static: other test classes' contexts (cluster, no Redis) may have taken it over. */
    @BeforeEach
    void holdThisContext() {
        context.getBean(BeanContextHolder.class).setApplicationContext(context);
    }

    /** Binds the request to this thread, as the servlet container does for a controller. */
    protected static MockHttpServletRequest bind(MockHttpServletRequest request) {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        return request;
    }

    @AfterEach
    void unbind() {
        // Clearing the binding after each test keeps one test's request from reaching the next on
        // the same thread.
        RequestContextHolder.resetRequestAttributes();
    }
}

/*
 * Starts WeChatServer and a cluster-mode redis-server of the test's own, and points the library at
 * Redis only through the cluster nodes property. It then checks that the basic token fetched
 * through WxGzh is stored in the cluster under the configured key, and that the next call returns
 * the same token.
 */
package com.velsaro.weixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsaro.TestApplication;
import com.velsaro.weixin.configuration.WxInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import redis.clients.jedis.Jedis;
import wechat.stub.WeChatServer;

/** With only cluster nodes set, the basic token is cached in the Redis cluster. */
@SpringBootTest(classes = TestApplication.class)
class ClusterRedisTokenTest {

    private static TestRedis cluster;

    /**
     * Spring runs this before the context is built, so the server is up and the Redis port is
     * known by the time the property supplier is read.
     */
    @DynamicPropertySource
    static void cluster(DynamicPropertyRegistry registry) throws Exception {
        WeChatServer.start();
        cluster = new TestRedis(true);
        registry.add("spring.velsaro.redis.cluster.nodes", () -> "127.0.0.1:" + cluster.port);
    }

    @AfterAll
    static void stop() {
        cluster.stop();
    }

    @Autowired
    private WxGzh wxGzh;

    @Autowired
    private WxInfo wxInfo;

    @Test
    void basicTokenIsCachedInTheCluster() throws Exception {
        String token = wxGzh.getBasicsAccessToken();
        // The key is read without any suffix appended, unlike the single-Redis key in WxGzhTest.
        try (Jedis jedis = cluster.jedis()) {
            assertEquals(token, jedis.get(wxInfo.getRedis_basics_access_token_key()));
        }
        assertEquals(token, wxGzh.getBasicsAccessToken());
    }
}

// Stand-in for the maker's framework single-node Redis template of the same name (not shipped):
// written from the program's calls, handing on to Jedis.
package com.velsaro.redis.single.service;

import com.velsaro.redis.single.config.RedisConfig;
import com.velsaro.util.TypeConvert;

import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisTemplate {

    @Autowired
    private RedisConfig redisConfig;

    private JedisPool pool;

    /** True when spring.velsaro.redis.host is set and the server answers. */
    public synchronized boolean init() {
        if (TypeConvert.isNull(redisConfig.getHost())) {
            return false;
        }
        if (pool == null) {
            String password = TypeConvert.isNull(redisConfig.getPassword()) ? null : redisConfig.getPassword();
            pool = new JedisPool(new JedisPoolConfig(), redisConfig.getHost(), redisConfig.getPort(), 2000, password);
        }
        try (Jedis jedis = pool.getResource()) {
            return "PONG".equals(jedis.ping());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean exists(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.exists(key);
        }
    }

    public String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    public String setex(String key, int seconds, String value) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.setex(key, seconds, value);
        }
    }
}

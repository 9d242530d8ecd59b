// Stand-in for the maker's framework Redis settings of the same name (not shipped): written from
// the program's calls. Bound from spring.velsaro.redis.*.
package com.velsaro.redis.single.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.velsaro.redis")
public class RedisConfig {

    private String host;
    private int port = 6379;
    private String password;
    private String prefix;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}

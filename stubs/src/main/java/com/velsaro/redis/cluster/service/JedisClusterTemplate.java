// Stand-in for the maker's framework Redis cluster template of the same name (not shipped):
// written from the program's calls, handing on to Jedis. Nodes come from
// spring.velsaro.redis.cluster.nodes, a host:port list.
package com.velsaro.redis.cluster.service;

import com.velsaro.util.TypeConvert;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public class JedisClusterTemplate {

    @Value("${spring.velsaro.redis.cluster.nodes:}")
    private String nodes;

    private JedisCluster cluster;

    /** True when cluster nodes are set and the cluster answers. */
    public synchronized boolean init() {
        if (TypeConvert.isNull(nodes)) {
            return false;
        }
        try {
            if (cluster == null) {
                Set<HostAndPort> hosts = new HashSet<>();
                for (String node : nodes.split(",")) {
                    hosts.add(HostAndPort.from(node.trim()));
                }
                cluster = new JedisCluster(hosts);
            }
            cluster.exists("velsaro:ping");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean exists(String key) {
        return cluster.exists(key);
    }

    public String get(String key) {
        return cluster.get(key);
    }

    public String setex(String key, int seconds, String value) {
        return cluster.setex(key, seconds, value);
    }
}

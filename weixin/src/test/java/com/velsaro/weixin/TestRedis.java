/*
 * Launches a local redis-server child process on a port found free, with persistence off and a
 * temporary working directory, and blocks in the constructor until it answers. In cluster mode it
 * also assigns every slot to this one node and waits until the cluster reports ok. single() shares
 * one plain instance across test classes. jedis() opens a new connection on each call, which the
 * caller must close. stop() or the JVM shutdown hook ends the process.
 */
package com.velsaro.weixin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import redis.clients.jedis.Jedis;

/** redis-server processes of the tests' own, on free ports, stopped with the JVM or by stop(). */
public class TestRedis {

    private static TestRedis single;

    public final int port;
    private final Process process;

    public TestRedis(boolean cluster) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("redis").toFile();
        ProcessBuilder builder = cluster
                ? new ProcessBuilder("redis-server", "--port", "" + port, "--save", "", "--dir", dir.getPath(), "--cluster-enabled", "yes")
                : new ProcessBuilder("redis-server", "--port", "" + port, "--save", "", "--dir", dir.getPath());
        process = builder.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Pings every 50 ms while the server starts; once the counter passes 100 the failure is
        // rethrown, after about five seconds of waiting.
        for (int i = 0; ; i++) {
            try (Jedis jedis = jedis()) {
                jedis.ping();
                if (cluster) {
                    // Redis Cluster has 16384 slots, and cluster_state only turns ok once all of
                    // them are owned, so this single node takes every one.
                    int[] slots = new int[16384];
                    for (int s = 0; s < slots.length; s++) {
                        slots[s] = s;
                    }
                    jedis.clusterAddSlots(slots);
                    while (!jedis.clusterInfo().contains("cluster_state:ok")) {
                        Thread.sleep(50);
                    }
                }
                return;
            } catch (RuntimeException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** The plain Redis that the shared test context uses. */
    public static synchronized TestRedis single() throws Exception {
        if (single == null) {
            single = new TestRedis(false);
        }
        return single;
    }

    public Jedis jedis() {
        return new Jedis("127.0.0.1", port);
    }

    public void stop() {
        process.destroy();
    }
}

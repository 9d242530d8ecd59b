// Stand-in for the maker's framework id generator of the same name (not shipped): written from
// the program's calls. Ids are time (ms since 2020) << 22 | worker (5 bits) << 17 | datacenter (5 bits) << 12
// | sequence (12 bits): unique and increasing within one generator.
package com.velsaro.util.uuid;

public class UniqueOrderGenerate {

    private static final long EPOCH = 1577836800000L;

    private final long workerId;
    private final long datacenterId;
    private long lastTime = -1L;
    private long sequence = 0L;

    public UniqueOrderGenerate(long workerId, long datacenterId) {
        this.workerId = workerId & 31;
        this.datacenterId = datacenterId & 31;
    }

    public synchronized long nextId() {
        long now = System.currentTimeMillis();
        if (now < lastTime) {
            now = lastTime;
        }
        if (now == lastTime) {
            sequence = (sequence + 1) & 4095;
            if (sequence == 0) {
                while (now <= lastTime) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTime = now;
        return ((now - EPOCH) << 22) | (workerId << 17) | (datacenterId << 12) | sequence;
    }
}

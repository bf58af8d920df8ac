/*
 * Generates unique numeric ids as decimal strings from the current time, the two ids given to the
 * constructor and a per-millisecond counter. newNextId is synchronized because it reads and
 * updates the shared sequence and lastTimestamp.
 */
package com.jj.weexhost.tool;

/**
 * Snowflake-style id: 41 bits of milliseconds since the epoch below, 5 bits datacenter id, 5 bits
 * worker id and a 12-bit sequence within the same millisecond.
 */
public class TwitterIDBuilder {
	private static final long twepoch = 1288834974657L;
	private static final long workerIdBits = 5L;
	private static final long datacenterIdBits = 5L;
	private static final long sequenceBits = 12L;
	private static final long workerIdShift = sequenceBits;
	private static final long datacenterIdShift = sequenceBits + workerIdBits;
	private static final long timestampLeftShift = sequenceBits + workerIdBits + datacenterIdBits;
	/**
	 * Only the low 12 bits are set, giving 4095, the largest sequence within one millisecond.
	 */
	private static final long sequenceMask = ~(-1L << sequenceBits);

	private final long datacenterId;
	private final long workerId;
	private long sequence = 0L;
	private long lastTimestamp = -1L;

	public TwitterIDBuilder(long datacenterId, long workerId) {
		this.datacenterId = datacenterId;
		this.workerId = workerId;
	}

	/**
	 * When the sequence runs out within one millisecond, it waits for the next one.
	 */
	public synchronized String newNextId() {
		long timestamp = System.currentTimeMillis();
		if (timestamp == lastTimestamp) {
			// Sequence 4095 plus one masks to 0, which means this millisecond is used up.
			sequence = (sequence + 1) & sequenceMask;
			if (sequence == 0) {
				while (timestamp <= lastTimestamp) {
					timestamp = System.currentTimeMillis();
				}
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		// Time sits above bit 22, the datacenter id at bit 17 and the worker id at bit 12. For
		// example, a 1 ms offset with both ids 1 and sequence 0 gives 4194304 + 131072 + 4096 =
		// 4329472.
		long id = ((timestamp - twepoch) << timestampLeftShift)
				| (datacenterId << datacenterIdShift)
				| (workerId << workerIdShift)
				| sequence;
		return String.valueOf(id);
	}
}

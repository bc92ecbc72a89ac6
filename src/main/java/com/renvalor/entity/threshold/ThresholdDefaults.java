/*
 * Compile-time defaults used as each Threshold constant's last fallback when no configured value
 * is found. The public constants can be read outside this package; the protected ones are limited
 * to the package and subclasses.
 */
package com.renvalor.entity.threshold;

public class ThresholdDefaults {

	protected static final float PAUSE_TIME_LIMIT = 5;
	protected static final float GC_THROUGHPUT_PERCENTAGE = 95;
	protected static final float DISK_PERCENTAGE = 80;
	protected static final float MEMORY_PERCENTAGE = 50;
	protected static final float CPU_PERCENTAGE = 80;
	protected static final float SYSTEM_MEMORY_PERCENTAGE = 50;
	protected static final float SYSTEM_CPU_PERCENTAGE = 80;
	protected static final float OVERALL_RESPONSE_TIME = 16000;
	public static final float THREAD_CONSISTENT_CPU_PERCENTAGE = 20;
	public static final float THREAD_CONSISTENT_CPU_WARNING = 20;
	public static final float THREAD_CONSISTENT_CPU_DANGER = 80;
	protected static final float SOCKET_THREADS_SIZE = 10;
	protected static final float BLOCKED_THREADS_SIZE = 5;

}

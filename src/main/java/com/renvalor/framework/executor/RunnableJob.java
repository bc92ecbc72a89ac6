package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job that a thread or an executor runs: run() does the subclass's doWork() and logs its failure.
 */
public abstract class RunnableJob implements Runnable {

	private static final Logger s_logger = LogManager.getLogger(RunnableJob.class);

	/**
	 * Whatever this returns is discarded by run(); it is there only for callers that call doWork()
	 * directly.
	 */
	public abstract Object doWork() throws Exception;

	@Override
	public void run() {
		// Only an Exception is caught and logged, never rethrown, so an executor sees a normal
		// finish and a periodic schedule keeps running; an Error still escapes.
		try {
			doWork();
		} catch (Exception e) {
			s_logger.error("Job " + getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
		}
	}
}

/*
 * One atomic counter shared by the whole process. next returns 1, then 2, then 3, and so on, with
 * no two threads getting the same number.
 */
package com.zenreVex.persibantheme;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent its own request code, so that none replaces another. */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}

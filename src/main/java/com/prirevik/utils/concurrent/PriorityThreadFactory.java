package com.prirevik.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * <p>
 * A {@link ThreadFactory} creating {@link Thread}s using a specified priority.
 * </p>
 * 
 * <p>
 * Note: This class does not implement thread reuse.
 * </p>
 */
public final class PriorityThreadFactory implements ThreadFactory {

	/**
	 * Always within Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1 to 10), checked once in the
	 * constructor.
	 */
	private final int priority;
	/**
	 * May be null, in which case each thread gets the default name.
	 */
	private final String threadName;

	/**
	 * Create a {@link ThreadFactory} using the specified priority.
	 * 
	 * @param priority
	 *            the priority for the new {@link Thread}s
	 * @throws IllegalArgumentException
	 *             if priority is out of range (less than 1 or greater than 10)
	 */
	public PriorityThreadFactory(final int priority)
			throws IllegalArgumentException {
		this(priority, null);
	}

	/**
	 * Create a {@link ThreadFactory} using the specified priority and assigning
	 * name to the thread.
	 * 
	 * @param priority
	 *            the priority for the new {@link Thread}s
	 * @param threadName
	 *            the thread name
	 * @throws IllegalArgumentException
	 *             if priority is out of range (less than 1 or greater than 10)
	 */
	public PriorityThreadFactory(final int priority, final String threadName) {
		if (priority < Thread.MIN_PRIORITY || Thread.MAX_PRIORITY < priority)
			throw new IllegalArgumentException("threadPriority is out of range");

		this.priority = priority;
		this.threadName = threadName;
	}

	/**
	 * Create and return a {@link Thread}.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
	 */
	@Override
	public final Thread newThread(final Runnable runnable) {

		Thread result;
		// When a name is given, every thread from this factory gets that same name.
		if (threadName == null) {
			result = new Thread(runnable);
		} else {
			result = new Thread(runnable, threadName);
		}

		// The thread's group may still cap the effective priority below this value.
		result.setPriority(priority);

		return result;
	}

}

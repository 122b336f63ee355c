package com.prirevik.request;

import com.prirevik.utils.Logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Default implementation for a request manager.
 */
public final class DefaultRequestManager implements RequestManager {
	/**
	 * Package and class names used as log tags.
	 */
	private static final String packageName = DefaultRequestManager.class.getPackage().getName();
	private static final String className = DefaultRequestManager.class.getSimpleName();
	/**
	 * The global set is what awaitCompletion() waits on. requestsByContext is an additional index.
	 * Every access to both goes through the lock.
	 */
	private final Set<Request> requests;
	private HashMap<Object, HashSet<Request>> requestsByContext;
	private Lock lock;
	private Condition completionCondition;

	public DefaultRequestManager() {
		super();

		requests = new HashSet<Request>();
		requestsByContext = new HashMap<Object, HashSet<Request>>();
		lock = new ReentrantLock();
		completionCondition = lock.newCondition();
	}

	/**
	 * Adds a request to the manager without associating it with a context.
	 * @see com.prirevik.request.DefaultRequestManager#addRequest(Request, Object)
	 * @param request The request to be added.
	 */
	@Override
	public void addRequest(Request request) {
		if (null == request) {
			throw new NullPointerException("request must not be null");
		}

		lock.lock();
		try {
			// Set semantics: adding the same request twice keeps one entry, so one removal is
			// enough.
			requests.add(request);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Adds a request to the manager, associating this request with a given context. All requests
	 * that are associated with a given context can be cancelled at once using the context.
	 * @param request The request to be added.
	 * @param context The context to associate the request with. Must not be null.
	 * @see com.prirevik.request.DefaultRequestManager#cancelAllRequestsForContext(Object)
	 */
	@Override
	public void addRequest(Request request, Object context) {
		if (null == request) {
			throw new NullPointerException("request must not be null");
		}

		if (null == context) {
			throw new NullPointerException("context must not be null");
		}

		lock.lock();
		try {
			// Contexts are matched by equals()/hashCode(). The set for a context is created on
			// first use.
			HashSet<Request> contextSet = requestsByContext.get(context);
			if (contextSet == null) {
				contextSet = new HashSet<Request>();
				requestsByContext.put(context, contextSet);
			}
			contextSet.add(request);

			// Also added to the global set so cancelAllRequests() and awaitCompletion() see it.
			requests.add(request);
        }
        finally {
            lock.unlock();
        }
	}

	/**
	 * Cancels all requests that have been added with the given context.
	 * Contexts are looked up using equals() and hashCode().
	 * @param context A context given to the request as described in addRequest(request, context).
	 */
	@Override
	public void cancelAllRequestsForContext(Object context) {
		if (null == context) {
			throw new NullPointerException("context must not be null");
		}

		lock.lock();
		try {
			// An unknown context does nothing and raises no error.
			HashSet<Request> contextSet = requestsByContext.get(context);
			if (contextSet != null) {
                Logging.d(packageName, className, " cancelling all requests for context " + context + " (" + contextSet.size() + ")");

                for(Request request : contextSet) {
					// cancel() runs under the lock. ReentrantLock lets a cancel that calls back
					// into this manager on the same thread proceed.
					request.cancel();
				}
			}
        }
        finally {
            lock.unlock();
        }
	}

	/**
	 * Removes a request from the request manager. If no such request
	 * has been added to the manager, nothing will be done.
	 * @param request The request to be removed.
	 * @return true if the request was there before and removed from the internal tables, false otherwise.
	 */
	@Override
	public boolean removeRequest(Request request) {
		if (null == request) {
			throw new NullPointerException("request must not be null");
		} 

		boolean changed;
		lock.lock();
		try {
			// A request does not record its context, so every context set is scanned; cost grows
			// with the number of contexts.
			changed = requests.remove(request);
			for(Iterator<HashSet<Request>> it = requestsByContext.values().iterator(); it.hasNext();) {
				HashSet<Request> contextSet = it.next();
				// remove() comes first so it always runs. With "changed || remove()",
				// short-circuiting would skip the removal once changed was true.
				changed = contextSet.remove(request) || changed;
				if (contextSet.isEmpty()) {
					it.remove();
				}
			}

            // Signalled on every call, even when nothing changed; waiters recheck the set size
            // themselves.
            completionCondition.signalAll();
        }
        finally {
            lock.unlock();
        }

		return changed;
	}

	/**
	 * Cancels all requests that are added to the manager at the time of call.
	 */
	@Override
	public void cancelAllRequests() {
		Logging.d(packageName, className, " cancelling all requests (" + requests.size() + ")");

		lock.lock();
		try {
			// The global set holds each request once, unlike the per-context sets
			for(Request request : requests) {
				request.cancel();
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Waits until all pending requests have been removed from the manager.
	 * @param timeout The maximum time to wait
	 * @param unit The time unit of the timeout argument
	 * @return true if all requests completed, false if the waiting time elapsed
	 * @throws InterruptedException if the current thread is interrupted while waiting
	 */
	@Override
	public boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {

		boolean success = true;
		lock.lock();
		try {
			// The timeout applies to each wait, not in total, and each signal restarts it.
			// Example: timeout 5 s, three requests removed 4 s apart: the method waits about 12 s
			// and returns true. An empty set returns true immediately. The loop also covers
			// spurious wakeups.
			while (success && requests.size() > 0) {
                Logging.d(packageName, className, " - Waiting for ", requests.size(), " requests to complete");
                success = completionCondition.await(timeout, unit);
            }
			if (success) {
				Logging.d(packageName, className, " - All requests completed");
			}
			else {
				Logging.w(packageName, className, " - Waiting for request completion timed out");
			}
		}
		finally {
			lock.unlock();
		}

		return success;
	}
}

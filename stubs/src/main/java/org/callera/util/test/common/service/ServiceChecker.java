package org.callera.util.test.common.service;

import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for a test library that no registry serves, with only the members the tests call:
 * counts the services matching a filter while it is started.
 * @param <T> the service type
 */
public class ServiceChecker<T> {

	private final AtomicInteger createCount = new AtomicInteger();
	private final ServiceTracker<T, T> tracker;

	/**
	 * @param context the context to track with
	 * @param filter the filter of the services to count
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ServiceChecker(BundleContext context, String filter) throws InvalidSyntaxException {
		tracker = new ServiceTracker<T, T>(context, context.createFilter(filter), null) {
			@Override
			public T addingService(ServiceReference<T> reference) {
				createCount.incrementAndGet();
				return super.addingService(reference);
			}
		};
	}

	/** Starts counting, the services already there included */
	public void start() {
		tracker.open();
	}

	/** Stops counting */
	public void stop() {
		tracker.close();
	}

	/**
	 * @param wait whether to wait up to 3 seconds for the first service
	 * @return how many services were added since the start
	 */
	public int getCurrentCreateCount(boolean wait) {
		if(wait) {
			try {
				tracker.waitForService(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return createCount.get();
	}
}

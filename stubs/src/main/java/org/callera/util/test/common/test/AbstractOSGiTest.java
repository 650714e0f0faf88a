package org.callera.util.test.common.test;

import java.util.ArrayList;
import java.util.List;

import org.callera.util.test.common.service.ServiceChecker;
import org.junit.After;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Stand-in for a test library that no registry serves, with only the members the tests call:
 * the base of tests in the framework, stopping the checkers it made after each test.
 */
public abstract class AbstractOSGiTest {

	private final BundleContext context;
	private final List<ServiceChecker<Object>> checkers = new ArrayList<>();

	/** @param context the test bundle's context */
	public AbstractOSGiTest(BundleContext context) {
		this.context = context;
	}

	/**
	 * @param filter the filter of the services to count
	 * @return a checker, stopped after the test
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ServiceChecker<Object> createdCheckerTrackedForCleanUp(String filter) throws InvalidSyntaxException {
		ServiceChecker<Object> checker = new ServiceChecker<>(context, filter);
		checkers.add(checker);
		return checker;
	}

	/** Stops the checkers of this test */
	@After
	public void stopCheckers() {
		checkers.forEach(ServiceChecker::stop);
		checkers.clear();
	}
}

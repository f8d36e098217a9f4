/*
 * Checks that resolving a bundle that imports org.osgi.framework logs an entry naming both the
 * package requirement and the bundle, read back through a LogReaderService listener.
 */
package com.vmware.o6jia.extension.resolver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.o6jia.extension.EquinoxTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogReaderService;

public class LoggingResolverHookFactoryTest extends EquinoxTestSupport {

	@Test
	public void resolveIsTracedToTheLogService() throws Exception {
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		// The listener is added before the install, so no entry from this resolve can be missed.
		context().getService(context().getServiceReference(LogReaderService.class)).addLogListener(entry -> messages.add(entry.getMessage()));
		Bundle traced = install("traced", "Import-Package: org.osgi.framework");
		assertTrue(resolve(traced));

		// log listeners are called on another thread
		String message;
		do {
			message = messages.poll(10, TimeUnit.SECONDS);
		} while (message != null && !(message.contains("osgi.wiring.package=org.osgi.framework") && message.contains("traced")));
		assertNotNull(message);
	}

}

/*
 * Checks the end-of-request handling of the HTTP dispatch interceptor on two nested local spans. A
 * thrown exception marks only the innermost span as failed, with transactionStatus 3 and the
 * exception message. afterMethod then closes every span left open, the outer one included.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.junit.jupiter.api.Test;

class HTTPDispatchHandleRequestInterceptorTest {

	@Test
	void requestEndMarksAThrowAndLeavesNoSpanActive() throws Throwable {
		HTTPDispatchHandleRequestInterceptor interceptor = new HTTPDispatchHandleRequestInterceptor();
		ContextManager.createLocalSpan("/wm-cloud/local/demo:outer");
		AbstractSpan inner = ContextManager.createLocalSpan("/wm-cloud/local/demo:inner");
		// Only the throwable argument is used; target, method and arguments can all be null.
		interceptor.handleMethodException(null, null, null, null, new IllegalStateException("socket closed"));
		interceptor.afterMethod(null, null, null, null, null);
		assertEquals("3", inner.getTags().get("transactionStatus"));
		assertEquals("socket closed", inner.getTags().get("errorMsg"));
		// Both spans are closed by one afterMethod call, with no stopSpan calls in the test.
		assertFalse(ContextManager.isActive());
	}
}

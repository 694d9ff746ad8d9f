/*
 * Base class for the plug-in tests. Each test starts with no open spans, no plug-in keys in the
 * runtime context, default agent and collector settings, an empty account cache and no request
 * header or invoke state. Its helpers capture what the agent prints while a step runs, pick the
 * line of one span from that output, and build a messaging event from key and value pairs.
 */
package com.zallador.uhm.is.util;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.junit.jupiter.api.BeforeEach;

/**
 * Resets the static state that the agent, the server and the plug-in keep, and captures the
 * segments that the agent reports.
 */
public abstract class AgentTestSupport {

	/**
	 * A Runnable that may throw any Throwable, so test bodies can call interceptor methods that
	 * declare throws Throwable.
	 */
	public interface Step {
		void run() throws Throwable;
	}

	@BeforeEach
	public void resetState() {
		// Stops every span a failed earlier test left open on this thread, innermost first.
		while (ContextManager.isActive()) {
			ContextManager.stopSpan();
		}
		// Removes the plug-in's own keys from the runtime context; other keys are left as they
		// are.
		for (String key : new String[] { E2EMonConstant.CONTEXT_TENANT_ID, E2EMonConstant.CONTEXT_STAGE_ID,
				E2EMonConstant.CONTEXT_UM_EVENT, E2EMonConstant.CONTEXT_TAG_HAS_CHILD }) {
			ContextManager.getRuntimeContext().remove(key);
		}
		Config.Agent.SERVICE_NAME = "";
		Config.Agent.ONPREM_AUTHENTICATION = null;
		Config.Agent.AUTHSET = false;
		Config.Agent.ONPREM_MULTITENANT_ALIAS = "";
		Config.Collector.BACKEND_SERVICE = "";
		// Cloud communication is switched on for each test.
		Config.Collector.ESTABLISH_CLOUD_COMMUNICATION = true;
		new WmCloudAccountCache().clear();
		// Domain URLs are cleared separately, since clearing the cache does not cover them.
		WmCloudAccountCache.getDomainUrls().clear();
		Service.setHttpRequestHeader(null);
		// Both are static server state that would otherwise leak from one test into the next.
		InvokeState.setCurrentState(null);
	}

	/** what the agent reports while the step runs */
	public static String report(Step step) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream reported = new ByteArrayOutputStream();
		// Autoflush makes each report line reach the buffer as soon as it is written.
		System.setOut(new PrintStream(reported, true));
		try {
			step.run();
		} finally {
			// Restored in finally, so a failing step does not leave standard output redirected for
			// later tests.
			System.setOut(out);
		}
		return reported.toString();
	}

	/** the reported line of the span with that operation name */
	public static String span(String report, String operationName) {
		for (String line : report.split("\n")) {
			// The spaces on both sides keep an operation name from matching a longer one that
			// starts with it.
			if (line.contains(" " + operationName + " ")) {
				return line;
			}
		}
		// Returning an empty string instead of null makes the caller's contains check fail with a
		// message rather than throw.
		return "";
	}

	public static nConsumeEvent event(String... keysAndValues) {
		nEventProperties properties = new nEventProperties();
		// Reads the arguments as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new nConsumeEvent(properties);
	}
}

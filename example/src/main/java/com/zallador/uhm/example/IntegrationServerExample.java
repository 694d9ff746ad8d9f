/*
 * Runs the plug-in's interceptors by hand, without bytecode enhancement. The constructor reads
 * skywalking-plugin.def and maps each matched "class#method" to a new interceptor instance. call
 * then invokes a server method by reflection between that interceptor's beforeMethod,
 * handleMethodException and afterMethod. service and serviceThread build on call to run services
 * through AuditLogManager.process and through a ServiceThread's init and run. main sets the agent
 * Config and primary listener, then runs the three flows in order; the interceptor map is filled
 * once and only read after that.
 */
package com.zallador.uhm.example;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.zallador.is.integrationlive.account.IntegrationLiveAccountInfo;
import com.zallador.is.integrationlive.account.IntegrationLiveAccounts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.ClassStaticMethodsEnhancePluginDefine;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;
import org.apache.skywalking.apm.agent.core.plugin.match.NameMatch;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;

/**
 * Plays the agent and the Integration Server: loads the plug-in from its skywalking-plugin.def and
 * calls its interceptors around the server's methods, in three IS flows.
 */
public class IntegrationServerExample {

	// "class#method" -> interceptor
	private final Map<String, Object> interceptors = new HashMap<>();

	/**
	 * Each line of the def file must hold an "="; the class name after it is instantiated as a
	 * plug-in define, so a blank line fails on the split index.
	 */
	private IntegrationServerExample() throws Exception {
		BufferedReader def = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream("skywalking-plugin.def"), StandardCharsets.UTF_8));
		for (String line = def.readLine(); line != null; line = def.readLine()) {
			Object define = Class.forName(line.split("=")[1].trim()).newInstance();
			// enhanceClass is asked through ask because defines declare it themselves and need not
			// make it public.
			String enhanced = ((NameMatch) ask(define, "enhanceClass")).getClassName();
			// A define that enhances static methods supplies static intercept points, any other
			// define instance points; constructor points are never loaded.
			Object[] points = (Object[]) ask(define,
					define instanceof ClassStaticMethodsEnhancePluginDefine ? "getStaticMethodsInterceptPoints"
							: "getInstanceMethodsInterceptPoints");
			for (Object point : points) {
				@SuppressWarnings("unchecked")
				ElementMatcher<MethodDescription> matcher = (ElementMatcher<MethodDescription>) ask(point, "getMethodsMatcher");
				// Only the method name reaches the matcher, so every overload of a matching name
				// shares one map entry, and a later point overwrites an earlier one for that name.
				for (Method method : Class.forName(enhanced).getDeclaredMethods()) {
					if (matcher.matches(method::getName)) {
						interceptors.put(enhanced + "#" + method.getName(),
								Class.forName((String) ask(point, "getMethodsInterceptor")).newInstance());
					}
				}
			}
		}
	}

	/**
	 * getDeclaredMethod sees only methods declared on the target's own class, not inherited ones,
	 * and takes no arguments.
	 */
	private static Object ask(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	/**
	 * calls a method of the server as the enhanced class does: beforeMethod, the method,
	 * handleMethodException on a throw and afterMethod
	 */
	private Object call(Object target, String name, Object... args) {
		// A Class target stands for a static call, so its own methods are searched and null is
		// passed as the receiver.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Method method = null;
		for (Method candidate : type.getMethods()) {
			// When a name is overloaded, the last public method that getMethods returns wins.
			method = candidate.getName().equals(name) ? candidate : method;
		}
		Object interceptor = interceptors.get(type.getName() + "#" + name);
		// The MethodInterceptResult is never read again, so beforeMethod cannot skip the call or
		// replace its result.
		around(interceptor, "beforeMethod", target, method, args, new MethodInterceptResult());
		Object ret = null;
		try {
			ret = method.invoke(target instanceof Class ? null : target, args);
		} catch (InvocationTargetException e) {
			// The interceptor sees the cause, not the reflective wrapper, and the failure is still
			// rethrown to the caller.
			around(interceptor, "handleMethodException", target, method, args, e.getCause());
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			// afterMethod runs on success and on a throw; its return value becomes the call's
			// result, which only matters when no exception is propagating.
			ret = around(interceptor, "afterMethod", target, method, args, ret);
		}
		return ret;
	}

	/**
	 * The interceptor gets target, method, arguments, parameter types and last, where last is the
	 * MethodInterceptResult, the thrown cause or the return value, depending on the phase.
	 */
	private static Object around(Object interceptor, String phase, Object target, Method method, Object[] args,
			Object last) {
		// A method with no interceptor in the map gets an empty candidate list, so last comes back
		// unchanged.
		for (Method candidate : interceptor == null ? new Method[0] : interceptor.getClass().getMethods()) {
			if (candidate.getName().equals(phase)) {
				try {
					return candidate.invoke(interceptor, target, method, args, method.getParameterTypes(), last);
				} catch (ReflectiveOperationException e) {
					// A failing phase is only reported; the loop then tries any other method of
					// the same name and finally falls back to last.
					System.err.println(phase + " of " + interceptor.getClass().getSimpleName() + " failed: " + e.getCause());
				}
			}
		}
		return last;
	}

	// invokes a service through the audit step of the invoke chain
	private void service(String name, boolean completeAudit, IData pipeline, Runnable body) {
		// The body is the only element of the iterator handed to process, standing in for the rest
		// of the invoke chain; completeAudit picks audit level 1 and true, otherwise 0 and false.
		call(new AuditLogManager(), "process", Collections.singletonList(body).iterator(),
				new BaseService(name, "flow", completeAudit ? 1 : 0, completeAudit), pipeline, new ServiceStatus());
	}

	private void serviceThread(String name) throws InterruptedException {
		ServiceThread serviceThread = new ServiceThread(() -> service(name, true, IDataFactory.create(), () -> {
		}));
		// init runs on the calling thread and run on a new one, so whatever the interceptors hand
		// over in init must cross threads; join waits for the run to finish.
		call(serviceThread, "init");
		Thread thread = new Thread(() -> call(serviceThread, "run"));
		thread.start();
		thread.join();
	}

	private static IData document(String... keysAndValues) {
		IData document = IDataFactory.create();
		IDataCursor cursor = document.getCursor();
		// Arguments alternate key and value, so an odd count fails on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			IDataUtil.put(cursor, keysAndValues[i], keysAndValues[i + 1]);
		}
		cursor.destroy();
		return document;
	}

	public static void main(String[] args) throws Exception {
		IntegrationServerExample server = new IntegrationServerExample();
		// Config is set after the constructor but before any intercepted call, so interceptors
		// read these values.
		Config.Agent.SERVICE_NAME = "is-node-1";
		Config.Collector.ESTABLISH_CLOUD_COMMUNICATION = true;
		ListenerAdmin.setPrimaryListener(() -> 5555);

		System.out.println("== 1. IS loads its webMethods.io accounts");
		// The account is added directly, without interception; only the later getInstance and
		// getAlias calls pass through interceptors.
		IntegrationLiveAccounts.getInstance().add(new IntegrationLiveAccountInfo("default",
				"https://acme.eu-west.example.com/integration", "jdoe", "secret", "acme", true));
		IntegrationLiveAccounts accounts = (IntegrationLiveAccounts) server.call(IntegrationLiveAccounts.class,
				"getInstance");
		for (IntegrationLiveAccountInfo account : accounts.getAllAccounts()) {
			server.call(account, "getAlias");
		}
		// Prints these Config fields as they stand after the intercepted account calls.
		System.out.println("backend service: " + Config.Collector.BACKEND_SERVICE + ", auth set: " + Config.Agent.AUTHSET);

		System.out.println("== 2. An HTTP request with an sw6 reference runs an audited service");
		IData http = document("url", "https://partner.example.com/orders");
		IData document = IDataFactory.create();
		// The empty document is nested under "document" and kept in its own variable, so it can be
		// printed after the flow.
		IData publish = document("documentTypeName", "demo.orders:Order");
		IDataUtil.put(publish.getCursor(), "document", document);
		HttpHeader header = new HttpHeader(
				Collections.singletonMap("sw6", "trace-cloud:segment-cloud:1-#SEP#acme#SEP#production"));
		// The invoke state is set before dispatch, so it is current on this thread while the
		// nested services run.
		InvokeState.setCurrentState(new InvokeState("acme", "order-1001"));
		// handleRequest wraps an audited service whose body runs the http and publish services
		// without complete audit, then a service thread, all inside the one dispatch.
		server.call(new HTTPDispatch(header, () -> server.service("demo.orders:submit", true, IDataFactory.create(), () -> {
			server.service("pub.client:http", false, http, () -> {
			});
			server.service("pub.publish:publish", false, publish, () -> {
			});
			try {
				server.serviceThread("demo.orders:audit");
			} catch (InterruptedException e) {
				// The interrupt flag is restored because the Runnable body cannot throw
				// InterruptedException.
				Thread.currentThread().interrupt();
			}
		})), "handleRequest");
		System.out.println("pub.client:http pipeline: " + http);
		System.out.println("published document: " + document);

		System.out.println("== 3. A UM event starts a service on a service thread");
		nEventProperties properties = new nEventProperties();
		String[] eventValues = { "sw6", "trace-um:segment-um:0", "$connectionAlias", "default", "$applicationName",
				"orders", "serviceName", "demo.orders:receive", "$requestToOnPremiseQueueName", "queue/onprem",
				"stageId", "production", "tenantId", "acme", "requestID", "req-42" };
		for (int i = 0; i < eventValues.length; i += 2) {
			properties.put(eventValues[i], eventValues[i + 1]);
		}
		// An entry span is opened and the event stored before the service thread starts, so
		// interceptors on this thread can find both during init; removal and stopSpan happen
		// afterwards.
		ContextManager.createEntrySpan("um:queue/onprem", null);
		ContextManager.getRuntimeContext().put("umEvent", new nConsumeEvent(properties));
		server.serviceThread("demo.orders:receive");
		ContextManager.getRuntimeContext().remove("umEvent");
		ContextManager.stopSpan();
	}
}

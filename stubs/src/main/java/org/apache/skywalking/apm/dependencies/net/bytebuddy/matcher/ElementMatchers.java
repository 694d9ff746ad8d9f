/*
 * Stand-in for the ByteBuddy that the SkyWalking agent shades: matchers by name.
 */
package org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher;

import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;

public final class ElementMatchers {

	public static <T extends MethodDescription> ElementMatcher<T> named(final String name) {
		return target -> name.equals(target.getName());
	}
}

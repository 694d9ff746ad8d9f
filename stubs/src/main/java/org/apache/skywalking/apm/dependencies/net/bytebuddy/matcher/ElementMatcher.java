/*
 * Stand-in for the ByteBuddy that the SkyWalking agent shades: a test on a method.
 */
package org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher;

public interface ElementMatcher<T> {

	boolean matches(T target);
}

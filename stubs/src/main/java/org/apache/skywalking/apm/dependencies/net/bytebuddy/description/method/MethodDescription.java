/*
 * Stand-in for the ByteBuddy that the SkyWalking agent shades: a method, by name.
 */
package org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method;

public interface MethodDescription {

	String getName();
}

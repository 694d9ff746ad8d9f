/*
 * Stand-in for webMethods Integration Server: URL decoding.
 */
package com.wm.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EncodeURL {

	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.zallador.uhm.is.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;

public class ServiceUtils {

	/**
	 * Returns the full namespace name of the service; baseService must not be null.
	 */
	public static String getServiceName(BaseService baseService) {
		return baseService.getNSName().getFullName();
	}

	/**
	 * returns the custom context id of the current invoke state, null if there is none
	 */
	public static String getCustomContextId() {
		InvokeState state = InvokeState.getCurrentState();
		return state == null ? null : state.getCustomContextID();
	}
}

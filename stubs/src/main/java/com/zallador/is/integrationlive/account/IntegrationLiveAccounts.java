/*
 * Stand-in for webMethods Integration Server: the server's webMethods.io (Integration Live) accounts.
 */
package com.zallador.is.integrationlive.account;

import java.util.ArrayList;
import java.util.List;

public class IntegrationLiveAccounts {

	private static final IntegrationLiveAccounts INSTANCE = new IntegrationLiveAccounts();
	private final List<IntegrationLiveAccountInfo> accounts = new ArrayList<>();

	public static IntegrationLiveAccounts getInstance() {
		return INSTANCE;
	}

	public void add(IntegrationLiveAccountInfo account) {
		accounts.add(account);
	}

	public IntegrationLiveAccountInfo[] getAllAccounts() {
		return accounts.toArray(new IntegrationLiveAccountInfo[0]);
	}
}

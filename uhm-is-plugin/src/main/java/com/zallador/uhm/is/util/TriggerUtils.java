package com.zallador.uhm.is.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class TriggerUtils {

	/**
	 * copies the transaction headers (sw6 with tenant and stage) into the envelope
	 * of the published document, so that the trigger can continue the trace
	 */
	public static void updatePublishedDocWithTransactionId(IData doc, IData headers) {
		IDataCursor docCursor = doc.getCursor();
		IData env = IDataUtil.getIData(docCursor, E2EMonConstant.IDATA_ENV);
		// A document without an envelope gets a new one, which is stored back into the document at
		// the end.
		if (env == null) {
			env = IDataFactory.create();
		}
		IDataCursor envCursor = env.getCursor();
		IDataCursor headersCursor = headers.getCursor();
		// Header values overwrite keys of the same name already in the envelope.
		while (headersCursor.next()) {
			IDataUtil.put(envCursor, headersCursor.getKey(), headersCursor.getValue());
		}
		headersCursor.destroy();
		envCursor.destroy();
		IDataUtil.put(docCursor, E2EMonConstant.IDATA_ENV, env);
		docCursor.destroy();
	}
}

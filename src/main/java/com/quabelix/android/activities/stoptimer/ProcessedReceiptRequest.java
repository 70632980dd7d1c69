/*
 * Pairs the categorized receipt result with the entry-type set parsed from the same server
 * response, so both move together from response preprocessing to the UI callback.
 */
package com.quabelix.android.activities.stoptimer;

import com.quabelix.android.activities.receipts.CategoryReceiptRenderer;
import com.quabelix.android.data.ServerEnumSet;

public final class ProcessedReceiptRequest {

		public final CategoryReceiptRenderer.CategorizeResult result;
		public final ServerEnumSet serverEnumSet;

		public ProcessedReceiptRequest(CategoryReceiptRenderer.CategorizeResult result, ServerEnumSet serverEnumSet) {
			this.result = result;
			this.serverEnumSet = serverEnumSet;
		}

	}

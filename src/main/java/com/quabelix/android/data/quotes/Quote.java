/*
 * Holds a private list of quote rooms and has no methods.
 */
package com.quabelix.android.data.quotes;

import java.util.List;

public class Quote {
	private List<QuoteRoom> rooms;
}

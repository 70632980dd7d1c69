/*
 * Empty quote-room class with no fields or methods.
 */
package com.quabelix.android.data.quotes;

public class QuoteRoom {
}

/*
 * Maps time-sheet display labels to stored action values through parallel arrays matched by index,
 * so "Work" pairs with "work".
 */
package com.quabelix.android.objects;

public class TimeSheet {

	public static final CharSequence[] work_order_action_types_labels = { "Work", "Travel" };
	public static final CharSequence[] work_order_action_types = { "work", "travel" };

	public static final CharSequence[] action_types_labels = { "Warehouse", "Lunch" };
	public static final CharSequence[] action_types = { "warehouse", "lunch" };
}

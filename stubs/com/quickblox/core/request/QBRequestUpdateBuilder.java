/* Replaces the QuickBlox SDK's update parameters: values pushed to and pulled from a list field. */
package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.Arrays;

public class QBRequestUpdateBuilder {
	public final ArrayList<Object> push = new ArrayList<Object>(), pull = new ArrayList<Object>();

	public QBRequestUpdateBuilder push(String field, Object... values) {
		push.addAll(Arrays.asList(values));
		return this;
	}

	public QBRequestUpdateBuilder pullAll(String field, Object... values) {
		pull.addAll(Arrays.asList(values));
		return this;
	}
}

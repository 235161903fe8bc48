/*
 * Callback that receives an action's result as a map of string keys to string values.
 */
package com.velrevo.platinum;

import java.util.HashMap;

public interface ActionUpdateListener {
	public abstract void actionResult(HashMap<String, String> stateVariableTable);
}

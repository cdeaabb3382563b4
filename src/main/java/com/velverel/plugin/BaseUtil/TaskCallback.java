/*
 * Receives a request's outcome: a success flag and its reply or error text.
 */
package com.velverel.plugin.BaseUtil;

public interface TaskCallback {
	public void onTaskCallback(boolean success, String returnInfo);
}

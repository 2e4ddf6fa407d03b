/*
 * Result callback: success() carries no data, while error() carries a message.
 */
package com.elderex.indoorlocation;

public interface ElderexResultListener {
	public void success();
	public void error(String errorMessage);
}

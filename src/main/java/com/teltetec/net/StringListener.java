package com.teltetec.net;

/**
 * Receives the body of a web API reply ("" when the request failed).
 */
public interface StringListener {

	void onResult(String result);

}

/*
 * Gson target holding a "url" field; the response counts as OK only when a url was present.
 */
package com.renririx.athleticsmaniagames.server;

import com.google.gson.annotations.SerializedName;

public class WebResponse extends Response {
	@SerializedName("url")
	String url;

	@Override
	public boolean isOk() {
		return url != null;
	}
}

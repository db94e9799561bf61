package org.pelrirel.android.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A request whose answer is the server's boolean: the body "true" is true, anything else false.
 */
public abstract class BooleanRequest extends Request<Boolean> {

	private static final String TRUE = "true";

	public BooleanRequest(int method, String url, Response.ErrorListener listener) {
		super(method, url, listener);
	}

	@Override
	protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
		String body = new String(response.data).trim();
		return Response.success(TRUE.equals(body), HttpHeaderParser.parseCacheHeaders(response));
	}
}

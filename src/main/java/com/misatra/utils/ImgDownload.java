/*
 * A Volley GET request whose result is the raw response body, handed to the listener unchanged
 * together with the cache entry Volley parses from the headers.
 */
package com.misatra.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches an image's bytes as they are; the caller decodes or stores them.
 */
public class ImgDownload extends Request<byte[]> {
	private final Response.Listener<byte[]> mListener;

	public ImgDownload(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// No decoding happens here, so any response Volley reaches this point with yields its
		// bytes as they came.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		// Failures never come here; they go to the ErrorListener given to the superclass.
		mListener.onResponse(response);
	}
}

/*
 * Holds request parameters as a string-to-string HashMap. The nested MobileKeyRequest adds only
 * key names, and its entries live in the inherited map.
 */
package com.velvalor.app.web;

import java.util.HashMap;
import java.util.Map;

public class UnionServerRequest extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor is package-private, so only this package, including MobileKeyRequest's
	 * implicit constructor, can create an empty request.
	 */
	UnionServerRequest() {
	}
	
	public UnionServerRequest(int capacity) {
		super(capacity);
	}
	
	public UnionServerRequest(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}
	
	public UnionServerRequest(Map<? extends String, ? extends String> map) {
		super(map);
	}

	/**
	 * mobile key 요청
	 */
	public static class MobileKeyRequest extends UnionServerRequest {
		public static final String USER_PHONE = "uphone";
		public static final String AUTH_NO = "authno";// 인증번호

		private static final long serialVersionUID = 1L;
	}
}

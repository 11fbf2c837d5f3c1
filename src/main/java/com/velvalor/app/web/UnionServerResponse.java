/*
 * Holds response data as a string-to-string HashMap, with constants naming the keys a response can
 * carry and the error codes callers compare against. The nested GetTokenResponse and
 * MobileKeyResponse add key names for token and mobile-key replies but no behavior, so their
 * values are read through the inherited get.
 */
package com.velvalor.app.web;

import java.util.HashMap;
import java.util.Map;

public class UnionServerResponse extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public static final String MESSAGE = "message";
	public static final String ISSUCCESS = "isSuccess";
	/**
	 * This is the same key that UnionServerThread reads from a JSON body, where a missing key
	 * counts as "000".
	 */
	public static final String ERROCODE = "errcode";

	public static final String ERROCODE_LOGIN = "1001";
	public static final String ERROCODE_REGISTER_FAIL = "1002";
	/**
	 * ERROCODE_NETWORK and ERROCODE_NO_HAS_MOBILE_KEY_1 share "404", so a code equal to one always
	 * equals the other, and callers cannot tell them apart by value.
	 */
	public static final String ERROCODE_NETWORK = "404";
	public static final String ERROCODE_NO_HAS_MOBILE_KEY_1 = "404";
	public static final String ERROCODE_NO_HAS_MOBILE_KEY_2 = "405";


	/**
	 * This constructor is package-private and is reached by the nested subclasses' implicit
	 * constructors.
	 */
	UnionServerResponse() {}
	
	public UnionServerResponse(int capacity) {
		super(capacity);
	}
	
	public UnionServerResponse(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}
	
	public UnionServerResponse(Map<? extends String, ? extends String> map) {
		super(map);
	}

	/**
	 * Token 응답
	 */
	public static class GetTokenResponse extends UnionServerResponse {
		public static final String ACCESS_TOKEN = "access_token";
		public static final String TOKEN_TYPE = "token_type";
		public static final String EXPIRES_IN = "expires_in";
		public static final String REFRESH_TOKEN = "refresh_token";


		private static final long serialVersionUID = 1L;
	}

	/**
	 * mobile key 응답
	 */
	public static class MobileKeyResponse extends UnionServerResponse {
		public static final String KEY_NO = "keyno";
		public static final String TERMINAL_NO = "terminalno";
		public static final String TERMINAL_MAC = "mac";
		public static final String TERMINAL_NAME = "terminalname";
		public static final String KEY_TYPE = "keytype";
		public static final String USER_NAME = "uname";
		public static final String KEY = "key";
		public static final String ISSUECOUNT = "issuecount";
		public static final String START_DATE = "bvalid_dt";// 사용가능시작일자
		public static final String END_DATE = "evalid_dt";
		public static final String EXPIRED = "expired";
		public static final String USER_ID = "userid";



		private static final long serialVersionUID = 1L;
	}
}

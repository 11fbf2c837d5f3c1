/*
 * Runs one HTTP request on its own thread and reports the outcome through a
 * UnionServerManagerListener. The first constructor opens and configures the connection. run then
 * writes the form-encoded parameters, reads the status and body, and calls either onResponse with
 * the raw body or onErrorResponse with a code. That code is the server's "errcode", "999" when
 * there is no network, "999_" plus the HTTP status for other statuses, or "999_1" or "999_2" for
 * I/O or JSON failures. The listener is cleared after each callback, so later branches in the same
 * run do not call it again.
 */
package com.velvalor.app.web;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.util.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionServerThread extends Thread {
	private HttpURLConnection mHttpURLConnection;
	private List<BasicNameValuePair> mNameValuePairs;
	private OutputStreamWriter mOutputStreamWriter;
	private UnionServerManager.UnionServerManagerListener mUnionServerManagerListener;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;

	/**
	 * Opening the connection does not contact the server; that happens only when run writes the
	 * body or asks for the status. Only methods other than GET and DELETE enable output, which
	 * getOutputStream in run needs whenever the parameter list is non-null.
	 */
	public UnionServerThread(String accessToken, String method, String inUrl, List<BasicNameValuePair> nameValuePairs,
			UnionServerManager.UnionServerManagerListener unionServerManagerListener) {
		URL url;
		try {
			url = new URL(inUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			mHttpURLConnection = conn;
			conn.setConnectTimeout(CONNECT_TIMEOUT);// 5초
			conn.setReadTimeout(READ_TIMEOUT);// 5초


			conn.setRequestMethod(method);
			if (accessToken != null) {
				conn.setRequestProperty("Authorization", "bearer " + accessToken);
			}

			if (method.equals("GET")) {// GET은 추가 헤더 없음
			} else if (method.equals("DELETE")) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setDoOutput(true);
			}

			mNameValuePairs = nameValuePairs;
			mUnionServerManagerListener = unionServerManagerListener;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This constructor takes a prepared connection and sets no listener, so run performs the
	 * request but delivers no callbacks.
	 */
	public UnionServerThread(HttpURLConnection uRLConnection, List<BasicNameValuePair> nameValuePairs) {
		super();
		mHttpURLConnection = uRLConnection;
		mNameValuePairs = nameValuePairs;
	}

	@Override
	public void run() {
		int responseCode;
		try {
			// This check comes before any I/O, so an offline device reports "999" without touching
			// the connection.
			if (!ManagerApplication.isNetworkAvailable()) {
				// connection fail
				if (mUnionServerManagerListener != null) {
					mUnionServerManagerListener.onErrorResponse("999");
					mUnionServerManagerListener = null;
				}
				return;
			}

			Trace.d("■■■■Connect : [" + mHttpURLConnection.getRequestMethod() + "]" + mHttpURLConnection.getURL());
			if (mNameValuePairs != null) {
				mOutputStreamWriter = new OutputStreamWriter(mHttpURLConnection.getOutputStream(), "UTF-8");

				mOutputStreamWriter.write(getURLQuery(mNameValuePairs));
				mOutputStreamWriter.flush();
			}

			try {
				responseCode = mHttpURLConnection.getResponseCode();
			} catch (IOException e) {
				// A failed status read becomes 9991, which matches no branch below and so reaches
				// the listener as "999_9991".
				responseCode = 9991;
			}
			Trace.d("RESPONSECODE : " + responseCode);
			BufferedReader reader = null;
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			if (responseCode == HttpURLConnection.HTTP_OK) {//정상응답           
				reader = new BufferedReader(new InputStreamReader(mHttpURLConnection.getInputStream(), "UTF-8"));
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				String response = stringBuilder.toString();
				Trace.d("◀◀◀◀Response length : " + response.length());
				
				// A 200 reply can still carry an error. Any errcode other than "000" goes to
				// onErrorResponse, a body without errcode counts as success, and a body that is
				// not JSON throws and ends as "999_2".
				String errorCode =  new JSONObject(response).optString("errcode", "000");
				Trace.d("errorCode : " + errorCode);
				if(errorCode.equals("000")) {
					if (mUnionServerManagerListener != null) {
						mUnionServerManagerListener.onResponse(response);
						mUnionServerManagerListener = null;
					}
				} else {
					if (mUnionServerManagerListener != null) {
						mUnionServerManagerListener.onErrorResponse(errorCode);
						mUnionServerManagerListener = null;
					}
				}
				reader.close();
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {// Bad Request 또는 Unauthorized
				// Without a body there is no error stream; that fails like any read, as "999_1".
				InputStream errorStream = mHttpURLConnection.getErrorStream();
				if (errorStream == null) {
					throw new IOException("HTTP " + responseCode + " without a body");
				}
				// 400 and 401 bodies are judged by errcode the same way as a 200 reply, so such a
				// reply without errcode is passed to onResponse.
				reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				String response = stringBuilder.toString();
				Trace.d("◀◀◀◀Response length : " + response.length());
				
				String errorCode =  new JSONObject(response).optString("errcode", "000");
				if(errorCode.equals("000")) {
					if (mUnionServerManagerListener != null) {
						mUnionServerManagerListener.onResponse(response);
						mUnionServerManagerListener = null;
					}
				} else {
					if (mUnionServerManagerListener != null) {
						mUnionServerManagerListener.onErrorResponse(errorCode);
						mUnionServerManagerListener = null;
					}
				}
				reader.close();
			} else {// 기타HTTP응답
				Trace.d("◀◀◀◀ResponseCode : " + responseCode);
				if (mUnionServerManagerListener != null) {
					// For example, a 500 status is reported as "999_500".
					mUnionServerManagerListener.onErrorResponse("999_" + responseCode);
					mUnionServerManagerListener = null;
				}
			}

			if (mOutputStreamWriter != null) {
				mOutputStreamWriter.close();
			}
		} catch (JSONException e){
			e.printStackTrace();
			if (mUnionServerManagerListener != null) {
				mUnionServerManagerListener.onErrorResponse("999_2");// app exception
				mUnionServerManagerListener = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (mUnionServerManagerListener != null) {
				mUnionServerManagerListener.onErrorResponse("999_1");// app exception
				mUnionServerManagerListener = null;
			}
		}
		super.run();
	}


	/**
	 * This only sets the interrupt flag, and run never checks it.
	 */
	public void quit() {
		this.interrupt();
	}

	/**
	 * Joins URL-encoded pairs with "&" in list order, so [(name, "a b"), (id, "1")] gives
	 * "name=a+b&id=1". An empty list gives an empty string.
	 */
	private String getURLQuery(List<BasicNameValuePair> nameValuePairs) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;

		for (BasicNameValuePair pair : nameValuePairs) {
			if (first)
				first = false;
			else
				stringBuilder.append("&");
			try {
				stringBuilder.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				stringBuilder.append("=");
				stringBuilder.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Trace.d("▶▶▶▶URLQuery length : " + stringBuilder.length());
		return stringBuilder.toString();
	}
}

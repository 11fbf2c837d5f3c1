/*
 * Builds form POST requests to the Union server and starts one UnionServerThread for each request.
 * Every public method turns its arguments into name-value pairs and calls post, which joins the
 * base URL with a fixed path. UnionServerThread then takes the token, method, URL, pairs and
 * listener. The settings are read from assets once and cached in a static field, but the choice
 * between test and real URL is made on every call.
 */
package com.velvalor.app.web;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.util.Trace;

import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The Union server's requests. Each one runs on its own UnionServerThread and answers the listener
 * from that thread. The server's base URLs are settings in the asset union_server.properties:
 * real_server_url, or test_server_url while ManagerApplication.isTestServer.
 */
public class UnionServerManager {
    private static final String SETTINGS = "union_server.properties";
    /**
     * Null until the first request, then kept for the life of the process.
     */
    private static Properties sSettings;

    public interface UnionServerManagerListener {
        void onResponse(Object response);

        void onErrorResponse(String errorCode);
    }

    /**
     * Synchronized, so two requests started at the same moment load the settings only once.
     */
    private static synchronized String getBaseUrl() {
        if (sSettings == null) {
            Properties settings = new Properties();
            try (InputStream in = ManagerApplication.SharedContext().getAssets().open(SETTINGS)) {
                settings.load(in);
            } catch (IOException e) {
                // When the asset cannot be read, the empty settings are still cached. Every later
                // call then returns the empty default, and each URL is just the path.
                e.printStackTrace();
            }
            sSettings = settings;
        }
        // isTestServer is read on every call, so changing it affects the next request without
        // reloading the settings.
        return sSettings.getProperty(ManagerApplication.isTestServer ? "test_server_url" : "real_server_url", "");
    }

    /** POSTs the name-value pairs as a form; accessToken null sends no Authorization header. */
    private void post(String accessToken, String path, UnionServerManagerListener listener, String... namesAndValues) {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        // namesAndValues alternates name and value, so its count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name. For example, "email", "a", "country",
        // "KR" gives the pairs email=a and country=KR.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        String url = getBaseUrl() + path;
        Trace.d("UnionServerManager " + url);
        // Returns at once; the listener is called later from the new thread, not from the
        // caller's.
        new UnionServerThread(accessToken, "POST", url, pairs, listener).start();
    }

    public void getAuthToken(UnionServerManagerListener listener) {
        // Both token requests pass null, so they go out without an Authorization header.
        post(null, "/oauth/token", listener, "grant_type", "client_credentials");
    }

    /** Trades the stored refresh token for a new token pair. */
    public void getRefreshToken(UnionServerManagerListener listener) {
        // The refresh token is read from ManagerApplication at call time, so the stored token must
        // already hold it.
        post(null, "/oauth/token", listener, "grant_type", "refresh_token",
                "refresh_token", ManagerApplication.getToken().getRefresh_token());
    }

    public void requestPhoneCertificationSMS(String accessToken, String country, String phone, UnionServerManagerListener listener) {
        // USER_PHONE and AUTH_NO come from UnionServerRequest.MobileKeyRequest, so every request
        // that sends a phone number or a code uses the same field names.
        post(accessToken, "/api/phone/sms", listener, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, phone);
    }

    public void requestPhoneCertification(String accessToken, String country, String phone, String authNo,
                                          UnionServerManagerListener listener) {
        post(accessToken, "/api/phone/cert", listener, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, phone, UnionServerRequest.MobileKeyRequest.AUTH_NO, authNo);
    }

    public void requestLogin(String accessToken, String email, String password, String country, String mobile,
                             String keyList, String deviceId, UnionServerManagerListener listener) {
        post(accessToken, "/api/user/login", listener, "email", email, "password", password, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile, "keylist", keyList, "deviceid", deviceId);
    }

    public void requestUserEmailAddress(String accessToken, String country, String mobile, UnionServerManagerListener listener) {
        post(accessToken, "/api/user/email", listener, "country", country, UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile);
    }

    public void requestCreateAccount(String accessToken, String email, String password, String country, String mobile,
                                     UnionServerManagerListener listener) {
        post(accessToken, "/api/user/create", listener, "email", email, "password", password, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile);
    }

    public void requestCreateAccountEmailCertification(String accessToken, String email, String authNo,
                                                       UnionServerManagerListener listener) {
        post(accessToken, "/api/user/create/cert", listener, "email", email, UnionServerRequest.MobileKeyRequest.AUTH_NO, authNo);
    }

    public void requestPasswordChangeEmail(String accessToken, String email, UnionServerManagerListener listener) {
        post(accessToken, "/api/user/password/mail", listener, "email", email);
    }

    public void requestPasswordChangeCertification(String accessToken, String email, String authNo,
                                                   UnionServerManagerListener listener) {
        post(accessToken, "/api/user/password/cert", listener, "email", email, UnionServerRequest.MobileKeyRequest.AUTH_NO, authNo);
    }

    public void requestPasswordChange(String accessToken, String userno, String password, UnionServerManagerListener listener) {
        post(accessToken, "/api/user/password", listener, "userno", userno, "password", password);
    }

    public void requestRegPush2(String accessToken, String country, String mobile, String osType, String pushToken,
                                UnionServerManagerListener listener) {
        post(accessToken, "/api/push", listener, "country", country, UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile,
                "ostype", osType, "pushtoken", pushToken);
    }

    public void requestSync(String accessToken, String keyList, String country, String mobile, String deviceId,
                            UnionServerManagerListener listener) {
        post(accessToken, "/api/key/sync", listener, "keylist", keyList, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile, "deviceid", deviceId);
    }

    public void requestRegNickname(String accessToken, String nickname, String keyno, String country, String mobile,
                                   UnionServerManagerListener listener) {
        // The nickname is sent under the field name compname.
        post(accessToken, "/api/key/nickname", listener, "keyno", keyno, "compname", nickname, "country", country,
                UnionServerRequest.MobileKeyRequest.USER_PHONE, mobile);
    }

    public void requestDeleteAllKey(String accessToken, String userno, UnionServerManagerListener listener) {
        post(accessToken, "/api/key/deleteall", listener, "userno", userno);
    }
}

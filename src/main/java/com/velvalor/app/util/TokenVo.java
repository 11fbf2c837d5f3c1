/*
 * Holds the four token fields as plain strings, each starting as an empty string; nothing here
 * parses or checks them.
 */
package com.velvalor.app.util;

/**
 * The Union server's OAuth token as the app stores it.
 */
public class TokenVo {
    private String access_token = "";
    private String token_type = "";
    private String refresh_token = "";
    /**
     * Kept as a string, just as it was set; nothing here turns it into a number or a time.
     */
    private String expires_in = "";

    public TokenVo() {
    }

    /**
     * Each argument is stored as given, so a null argument replaces the empty-string default with
     * null.
     */
    public TokenVo(String access_token, String token_type, String refresh_token, String expires_in) {
        this.access_token = access_token;
        this.token_type = token_type;
        this.refresh_token = refresh_token;
        this.expires_in = expires_in;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }
}

package com.velvalor.app.util;

/**
 * The stored account. Fields default to "", which ManagerApplication.setAccount skips, so a
 * partly filled account leaves the other stored fields as they are.
 */
public class AccountVo {
    private String email = "";
    private String password = "";
    private String mobile = "";
    private String country = "";
    private String userno = "";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUserno() {
        return userno;
    }

    public void setUserno(String userno) {
        this.userno = userno;
    }
}

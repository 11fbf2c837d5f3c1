/*
 * Holds one mobile key record as twelve string fields with plain getters and setters. Nothing is
 * validated or converted, so dates, counts and type codes stay as whatever text the caller
 * supplies. The ten-argument constructor delegates to the twelve-argument one with country and
 * mobile set to null. The no-argument and key-type-only constructors leave the other fields null,
 * and toString renders all twelve fields.
 */
package com.velvalor.app.util;

public class MobileKeyVo {

    /**
     * Single-digit codes "0" to "3" shared by every instance; being static but not final, any code
     * can reassign them at runtime.
     */
    public static String TEMP_CARD = "0";
    public static String NORMAL_CARD = "1";
    public static String EMPTY_CARD = "2";
    public static String NO_CARD = "3";

    /**
     * Every field starts null unless a constructor or setter fills it, and no getter substitutes a
     * default, so callers must expect null from any of them.
     */
    private String keyno;
    private String mobilekey;
    private String terminalname;
    private String companyname;
    private String userid;
    private String issuecount;
    private String bvaliddt;
    private String evaliddt;
    private String keytype;
    private String blename;
    private String country;
    private String mobile;

    public MobileKeyVo(){

    }

    /**
     * Sets only keytype; the other eleven fields remain null until their setters are called.
     */
    public MobileKeyVo(String keytype){
        this.keytype = keytype;
    }

    public MobileKeyVo(String keyno, String mobilekey, String terminalname, String companyname, String userid,
                       String issuecount, String bvaliddt, String evaliddt, String keytype, String blename) {
        // Passes null for country and mobile, so records built this way report null from
        // getCountry and getMobile until those setters run.
        this(keyno, mobilekey, terminalname, companyname, userid, issuecount, bvaliddt, evaliddt, keytype,
                blename, null, null);
    }

    public MobileKeyVo(String keyno, String mobilekey,String terminalname, String companyname, String userid,
                       String issuecount, String bvaliddt,  String evaliddt, String keytype, String blename,
                       String country, String mobile) {

        // Assignments follow parameter order exactly; since every parameter is a String, two
        // swapped arguments at a call site still compile and land in the wrong fields.
        this.keyno = keyno;
        this.mobilekey = mobilekey;
        this.terminalname = terminalname;
        this.companyname = companyname;
        this.userid = userid;
        this.issuecount = issuecount;
        // Validity bounds are stored as given text; nothing here parses, compares or orders them.
        this.bvaliddt = bvaliddt;
        this.evaliddt = evaliddt;
        this.keytype = keytype;
        this.blename = blename;
        this.country = country;
        this.mobile = mobile;

    }

    public String getKeyno() {
        return keyno;
    }

    public void setKeyno(String keyno) {
        this.keyno = keyno;
    }

    public String getMobilekey() {
        return mobilekey;
    }

    public void setMobilekey(String mobilekey) {
        this.mobilekey = mobilekey;
    }

    public String getKeytype() {
        return keytype;
    }

    public void setKeytype(String keytype) {
        this.keytype = keytype;
    }

    public String getBvaliddt() {
        return bvaliddt;
    }

    public void setBvaliddt(String bvaliddt) {
        this.bvaliddt = bvaliddt;
    }

    public String getEvaliddt() {
        return evaliddt;
    }

    public void setEvaliddt(String evaliddt) {
        this.evaliddt = evaliddt;
    }

    public String getIssuecount() {
        return issuecount;
    }

    public void setIssuecount(String issuecount) {
        this.issuecount = issuecount;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTerminalname() {
        return terminalname;
    }

    public void setTerminalname(String terminalname) {
        this.terminalname = terminalname;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getBlename() {
        return blename;
    }

    public void setBlename(String blename) {
        this.blename = blename;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field appears as 'null' and an empty
        // one as ''.
        return "MobileKeyVo{" +
                "keyno='" + keyno + '\'' +
                ", mobilekey='" + mobilekey + '\'' +
                ", terminalname='" + terminalname + '\'' +
                ", companyname='" + companyname + '\'' +
                ", userid='" + userid + '\'' +
                ", issuecount='" + issuecount + '\'' +
                ", bvaliddt='" + bvaliddt + '\'' +
                ", evaliddt='" + evaliddt + '\'' +
                ", keytype='" + keytype + '\'' +
                ", blename='" + blename + '\'' +
                ", country='" + country + '\'' +
                ", mobile='" + mobile + '\'' +
                '}';
    }
}

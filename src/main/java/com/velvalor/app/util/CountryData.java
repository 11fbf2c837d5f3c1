/*
 * Serializable value object for one row of the country table read by CountryDataDBHelper, holding
 * the numeric id, country name, ISO code and phone code. It is filled either through the
 * four-argument constructor or through the setters after the no-argument one.
 */
package com.velvalor.app.util;

import java.io.Serializable;

public class CountryData implements Serializable {

	/**
	 * Fixed version id, so serialized instances stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private int mId;
	private String mCountry;
	private String mIsoCode;
	private String mPhoneCode;

	public CountryData() {
	}

	public CountryData(int pId, String pCountry, String pIsoCode, String pPhoneCode) {
		mId = pId;
		mCountry = pCountry;
		mIsoCode = pIsoCode;
		mPhoneCode = pPhoneCode;
	}

	public int getId() {
		return mId;
	}

	public void setId(int pId) {
		this.mId = pId;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String pCountry) {
		this.mCountry = pCountry;
	}

	public String getIsoCode() {
		return mIsoCode;
	}

	public void setIsoCode(String pIsoCode) {
		this.mIsoCode = pIsoCode;
	}

	public String getPhoneCode() {
		return mPhoneCode;
	}

	public void setPhoneCode(String pPhoneCode) {
		this.mPhoneCode = pPhoneCode;
	}
}

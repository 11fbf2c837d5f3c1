/*
 * Reads country rows from the SQLite database country_code.db, offering a lookup by ISO code, the
 * full list, and a keyword search over country name and phone code. onCreate and onUpgrade do
 * nothing, so tbl_country must already be in the database file before any query runs. The list
 * queries use SELECT * and read columns by the fixed indexes below, trimming each text value.
 */
package com.velvalor.app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class CountryDataDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "country_code.db";

	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_COUNTRY = "tbl_country";

	private static final String KEY_ID = "id";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_ISO_CODE = "iso_code";
	private static final String KEY_PHONE_CODE = "phone_code";

	/**
	 * Cursor positions: they match the projection listed in getCountryCode, and for the SELECT *
	 * queries they assume tbl_country's columns come in this order.
	 */
	private static final int CURSOR_KEY_ID = 0;
	private static final int CURSOR_KEY_COUNTRY = 1;
	private static final int CURSOR_KEY_ISO_CODE = 2;
	private static final int CURSOR_KEY_PHONE_CODE = 3;

	public CountryDataDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public CountryDataDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	public CountryData getCountryCode(String isoCode) {
		SQLiteDatabase db = this.getReadableDatabase();

		// String.valueOf turns a null isoCode into the text "null", which is then matched
		// literally.
		Cursor cursor = db.query(TABLE_COUNTRY, new String[]{KEY_ID, KEY_COUNTRY, KEY_ISO_CODE, KEY_PHONE_CODE}, KEY_ISO_CODE + "=?",
        		new String[]{String.valueOf(isoCode)}, null, null, null, null);
		// An ISO code that matches no row gives null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		// Only the first matching row is read, and unlike the list queries its values are not
		// trimmed.
		CountryData countryData = new CountryData(
				cursor.getInt(CURSOR_KEY_ID),
				cursor.getString(CURSOR_KEY_COUNTRY),
				cursor.getString(CURSOR_KEY_ISO_CODE),
				cursor.getString(CURSOR_KEY_PHONE_CODE));
		cursor.close();
		
		return countryData;
	}

	public ArrayList<CountryData> getCountryData() {
		ArrayList<CountryData> countryDataList = new ArrayList<CountryData>();
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * From " + TABLE_COUNTRY, null);
		// There is no ORDER BY, so rows come back in the table's stored order; an empty table
		// yields an empty list.
		if (cursor.moveToFirst()) {
			do{
				CountryData countryData = new CountryData();
				countryData.setId(cursor.getInt(CURSOR_KEY_ID));
				countryData.setCountry(cursor.getString(CURSOR_KEY_COUNTRY).trim());
				countryData.setIsoCode(cursor.getString(CURSOR_KEY_ISO_CODE).trim());
				countryData.setPhoneCode(cursor.getString(CURSOR_KEY_PHONE_CODE).trim());

				countryDataList.add(countryData);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return countryDataList;
	}

	public ArrayList<CountryData> getCountryData(String pKeyword) {
		ArrayList<CountryData> countryDataList = new ArrayList<CountryData>();
		SQLiteDatabase db = this.getWritableDatabase();

		// The keyword is bound as an argument and wrapped in % for substring matching. For
		// example, "82" matches any row whose country or phone code contains 82, and an empty
		// keyword gives "%%", which matches every non-null value.
		String likeArg = "%" + pKeyword + "%";
		Cursor cursor = db.rawQuery("SELECT * From " + TABLE_COUNTRY + " WHERE (" + KEY_COUNTRY + " LIKE ?) OR (" + KEY_PHONE_CODE + " LIKE ?)", new String[]{likeArg, likeArg});
		if (cursor.moveToFirst()) {
			do{
				CountryData countryData = new CountryData();
				countryData.setId(cursor.getInt(CURSOR_KEY_ID));
				countryData.setCountry(cursor.getString(CURSOR_KEY_COUNTRY).trim());
				countryData.setIsoCode(cursor.getString(CURSOR_KEY_ISO_CODE).trim());
				countryData.setPhoneCode(cursor.getString(CURSOR_KEY_PHONE_CODE).trim());

				countryDataList.add(countryData);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return countryDataList;
	}

}

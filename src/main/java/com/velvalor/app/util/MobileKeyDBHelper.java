/*
 * Keeps the user's mobile keys in the SQLite table MobileKey, at schema version 4, and keeps the
 * selected key number and a password in SharedPreferences. Writes store terminal and company names
 * URL-encoded in UTF-8 and every read decodes them, while the other columns are stored as given.
 * getAllMobileKey returns rows sorted by company and terminal name, and getAllMobileKeyNo returns
 * only the key numbers. The selected-key preference written by setSelectedMobileKey decides which
 * row getSelectedMobileKeyData returns and which row deleteSelectedMobileKey removes. AES_Decode
 * turns Base64 ciphertext back into text with a fixed key and IV.
 */
package com.velvalor.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.velvalor.app.ManagerApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MobileKeyDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "MobileKeyDBHelper";
    // Database Version
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_MOBILEKEY = "MobileKey";

	private static final String KEY_NO = "KEY_NO";
	private static final String MOBILE_KEY = "MOBILE_KEY";
	private static final String TERMINAL_NAME = "TERMINAL_NAME";
	private static final String COMPANY_NAME = "COMPANY_NAME";
	private static final String USER_ID = "USER_ID";
	private static final String ISSUE_COUNT = "ISSUE_COUNT";
	private static final String BVALID_DT = "BVALID_DT";
	private static final String EVALID_DT = "EVALID_DT";
	private static final String KEY_TYPE = "KEY_TYPE";
	private static final String BLE_NAME = "BLE_NAME";
	private static final String COUNTRY = "COUNTRY";
	private static final String MOBILE = "MOBILE";


	/**
	 * Preference keys, used inside the "Password" and "SelectedKey" preference files respectively.
	 */
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SELECTED_KEY = "selectedkey";

	static String IV = "1234567890123456"; // 16bytes
	static final String secretKey = "12345678901234567890123456789012"; //32bytes
	
	/**
	 * Column positions follow onCreate's CREATE TABLE, and every read uses SELECT *, so they
	 * depend on that order. ALTER TABLE appends columns at the end, so the upgrades add BLE_NAME,
	 * COUNTRY and MOBILE at positions 9, 10 and 11.
	 */
	private static final int CURSOR_KEY_NO = 0;
	private static final int CURSOR_MOBILE_KEY = 1;
	private static final int CURSOR_TERMINAL_NAME = 2;
	private static final int CURSOR_COMPANY_NAME = 3;
	private static final int CURSOR_USER_ID = 4;
	private static final int CURSOR_ISSUE_COUNT = 5;
	private static final int CURSOR_BVALID_DT = 6;
	private static final int CURSOR_EVALID_DT = 7;
	private static final int CURSOR_KEY_TYPE = 8;
	private static final int CURSOR_BLE_NAME = 9;
	private static final int CURSOR_COUNTRY = 10;
	private static final int CURSOR_MOBILE = 11;

	/**
	 * Orders keys by company name, then by terminal name within the same company, using the
	 * default locale's Collator so the order follows language rules rather than raw char codes.
	 */
	private static final Comparator<MobileKeyVo> nameComparator = new Comparator<MobileKeyVo>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(MobileKeyVo object1, MobileKeyVo object2) {
			if (!object1.getCompanyname().equals(object2.getCompanyname())) {
				return collator.compare(object1.getCompanyname(), object2.getCompanyname());
			}
			return collator.compare(object1.getTerminalname(), object2.getTerminalname());
		}
	};

	public MobileKeyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public MobileKeyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	public MobileKeyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		Trace.d("onCreate");
		// Every column is TEXT, counts and dates included; KEY_NO is the primary key, so each key
		// number can be stored only once.
		String sql = "CREATE TABLE MobileKey("
				+ "KEY_NO TEXT PRIMARY KEY,"
				+ "MOBILE_KEY TEXT,"
				+ "TERMINAL_NAME TEXT,"
				+ "COMPANY_NAME TEXT,"
				+ "USER_ID TEXT,"
				+ "ISSUE_COUNT TEXT,"
				+ "BVALID_DT TEXT, "
				+ "EVALID_DT TEXT, "
				+ "KEY_TYPE TEXT, "
				+ "BLE_NAME TEXT, "
				+ "COUNTRY TEXT, "
				+ "MOBILE TEXT )";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Trace.d("onUpgrade oldVersion:" + oldVersion  + " newVersion:" + newVersion);

		// Upgrading from 1 drops every stored key and recreates the version 4 table. From 2 it
		// runs three ALTER statements, and from 3 it runs two. Any other old version leaves the
		// table as it is.
		switch (oldVersion) {
			case 1:
				db.execSQL("DROP TABLE IF EXISTS MobileKey;");
				onCreate(db);
				break;
			case 2:
				db.execSQL("ALTER TABLE MobileKey ADD COLUMN BLE_NAME TEXT");
				// fall through: version 2 also needs the version 3 columns
			case 3:
				db.execSQL("ALTER TABLE MobileKey ADD COLUMN COUNTRY TEXT");
				db.execSQL("ALTER TABLE MobileKey ADD COLUMN MOBILE TEXT");
				break;
			default:
				break;
		}
	}

	public void addMobileKey(MobileKeyVo mobileKeyVo) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NO, mobileKeyVo.getKeyno());
		values.put(MOBILE_KEY, mobileKeyVo.getMobilekey());
		try {
			// Names are stored URL-encoded, e.g. "Main Gate" becomes "Main+Gate", and every read
			// decodes them; if encoding throws, that column is left out of the row.
			values.put(TERMINAL_NAME, URLEncoder.encode(mobileKeyVo.getTerminalname(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			values.put(COMPANY_NAME, URLEncoder.encode(mobileKeyVo.getCompanyname(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		values.put(USER_ID, mobileKeyVo.getUserid());
		values.put(ISSUE_COUNT, mobileKeyVo.getIssuecount());
		values.put(BVALID_DT, mobileKeyVo.getBvaliddt());
		values.put(EVALID_DT, mobileKeyVo.getEvaliddt());
		values.put(KEY_TYPE, mobileKeyVo.getKeytype());
		values.put(BLE_NAME, mobileKeyVo.getBlename());
		values.put(COUNTRY, mobileKeyVo.getCountry());
		values.put(MOBILE, mobileKeyVo.getMobile());

		// Type "0" keys are stored only when the terminal name from index 5 onward parses as a
		// non-negative integer. "Door 12" gives 12 and is inserted, while "Door", "Door A" or
		// "Door -3" are dropped without notice. Keys of any other type are inserted directly.
		if ("0".equals(mobileKeyVo.getKeytype())) {
			int keyNo = -1;
			try {
				keyNo = Integer.parseInt(mobileKeyVo.getTerminalname().substring(5));
			}catch (Exception e) {
			}
			if (keyNo >= 0) {
				// insert returns -1 instead of throwing when KEY_NO already exists, so a duplicate
				// leaves the stored row unchanged in both branches.
				db.insert(TABLE_MOBILEKEY, null, values);
			}
		} else {
			db.insert(TABLE_MOBILEKEY, null, values);
		}

		db.close();
	}

	public void deleteMobileKeyData(String keyNo) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes at most one row, since KEY_NO is the primary key; an unknown number deletes
		// nothing.
		db.delete(TABLE_MOBILEKEY, KEY_NO + " = ?", new String[] { keyNo });
		db.close();
	}

	public void deleteAllMobileKey(boolean deleteType1) {
		SQLiteDatabase db = this.getWritableDatabase();
		// true removes only keys whose KEY_TYPE is "1"; false empties the table.
		if (deleteType1) {
			db.delete(TABLE_MOBILEKEY, KEY_TYPE + "=?", new String[]{"1"});
		} else {
			db.delete(TABLE_MOBILEKEY, null, null);
		}
		db.close();		
	}

	public void deleteSelectedMobileKey() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The stored selection itself: with no such key the delete removes nothing.
		String selectedKeyNo = getSelectedMobileKeyNo();
		// The SelectedKey preference is not cleared, so getSelectedMobileKeyData afterwards finds
		// no matching row and returns null.
		db.delete(TABLE_MOBILEKEY, KEY_NO + " = ?", new String[] { selectedKeyNo });
		db.close();
	}

	public ArrayList<MobileKeyVo> getAllMobileKey() {
		ArrayList<MobileKeyVo> mobileKeyList = new ArrayList<MobileKeyVo>();

		String selectQuery = "SELECT  * FROM " + TABLE_MOBILEKEY + ";";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				MobileKeyVo mobileKeyVo = null;
				try {
					mobileKeyVo = new MobileKeyVo(cursor.getString(CURSOR_KEY_NO),
							cursor.getString(CURSOR_MOBILE_KEY),
							URLDecoder.decode(cursor.getString(CURSOR_TERMINAL_NAME), "utf-8"),
							URLDecoder.decode(cursor.getString(CURSOR_COMPANY_NAME), "utf-8"),
							cursor.getString(CURSOR_USER_ID),
							cursor.getString(CURSOR_ISSUE_COUNT),
							cursor.getString(CURSOR_BVALID_DT),
							cursor.getString(CURSOR_EVALID_DT),
							cursor.getString(CURSOR_KEY_TYPE),
							cursor.getString(CURSOR_BLE_NAME),
							cursor.getString(CURSOR_COUNTRY),
							cursor.getString(CURSOR_MOBILE));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				mobileKeyList.add(mobileKeyVo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Sorting here rather than in SQL lets the locale collator in nameComparator decide the
		// order.
		Collections.sort(mobileKeyList, nameComparator);

		return mobileKeyList;
	}

	public ArrayList<String> getAllMobileKeyNo() {
		ArrayList<String> mobileKeyNoList = new ArrayList<String>();

		// KEY_NO is TEXT, so ORDER BY sorts by character: "10" comes before "9".
		String selectQuery = "SELECT  * FROM " + TABLE_MOBILEKEY + " ORDER BY " + KEY_NO;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				mobileKeyNoList.add(cursor.getString(CURSOR_KEY_NO));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return mobileKeyNoList;
	}

	public MobileKeyVo getSelectedMobileKeyData() {
		MobileKeyVo mobileKeyVo = null;
		String selectedMobileKeyNo = getSelectedMobileKeyNo();

		String selectQuery = null;
		try {
			selectQuery = "SELECT  * FROM " + TABLE_MOBILEKEY + " WHERE " + KEY_NO + " = " + "\'" + URLEncoder.encode(selectedMobileKeyNo, "utf-8") +"\'";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// KEY_NO is the primary key, so at most one row matches; with none, the method returns
		// null.
		while (cursor.moveToNext()) {
			try {
				mobileKeyVo = new MobileKeyVo(cursor.getString(CURSOR_KEY_NO),
						cursor.getString(CURSOR_MOBILE_KEY),
						URLDecoder.decode(cursor.getString(CURSOR_TERMINAL_NAME), "utf-8"),
						URLDecoder.decode(cursor.getString(CURSOR_COMPANY_NAME), "utf-8"),
						cursor.getString(CURSOR_USER_ID),
						cursor.getString(CURSOR_ISSUE_COUNT),
						cursor.getString(CURSOR_BVALID_DT),
						cursor.getString(CURSOR_EVALID_DT),
						cursor.getString(CURSOR_KEY_TYPE),
						cursor.getString(CURSOR_BLE_NAME),
						cursor.getString(CURSOR_COUNTRY),
						cursor.getString(CURSOR_MOBILE));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		cursor.close();

		return mobileKeyVo;
	}

	public int getMobileKeyDataCount() {
		String countQuery = "SELECT  * FROM " + TABLE_MOBILEKEY;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		// Counts by fetching every row and asking the cursor for its size.
		int result = cursor.getCount();

		cursor.close();

		return result;
	}

	/**
	 * Mobile Key Name 만 업데이트 함.
	 * @param serialNo
	 * @param companyname
	 */
	public int updateCompname(String serialNo, String companyname) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put(COMPANY_NAME, URLEncoder.encode(companyname, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Returns how many rows changed: 1 when serialNo exists, 0 otherwise. The name is encoded
		// as in addMobileKey so the reads decode it back.
		return db.update(TABLE_MOBILEKEY,
						 values,
						 KEY_NO + "=?",
						 new String[]{serialNo});
	}

	public String getSelectedMobileKeyNo() {
		SharedPreferences selectedKeyNoPref = ManagerApplication.SharedContext().getSharedPreferences("SelectedKey", Context.MODE_PRIVATE);
		// Returns the empty string when no key has been selected yet.
		return selectedKeyNoPref.getString(KEY_SELECTED_KEY, "");
	}

	public void setSelectedMobileKey(String selectedKeyNo) {
		SharedPreferences selectedKeyNoPref = ManagerApplication.SharedContext().getSharedPreferences("SelectedKey", Context.MODE_PRIVATE);
		SharedPreferences.Editor selectedKeyNoPref_edit = selectedKeyNoPref.edit();
		selectedKeyNoPref_edit.putString(KEY_SELECTED_KEY, selectedKeyNo);
		// commit() writes synchronously, so a getSelectedMobileKeyNo call right after this sees
		// the new value.
		selectedKeyNoPref_edit.commit();
	}

	public String getPassword() {
		SharedPreferences passwordPref = ManagerApplication.SharedContext().getSharedPreferences("Password", Context.MODE_PRIVATE);
		// The password is read back exactly as setPassword stored it, from its own preference
		// file.
		return passwordPref.getString(KEY_PASSWORD, "");
	}

	public void setPassword(String password) {
		SharedPreferences passwordPref = ManagerApplication.SharedContext().getSharedPreferences("Password", Context.MODE_PRIVATE);
		SharedPreferences.Editor passwordPref_edit = passwordPref.edit();
		passwordPref_edit.putString(KEY_PASSWORD, password);
		passwordPref_edit.commit();
	}

	/**
	 * AES 암호화 테스트. 입력 문자열은 사용하지 않는다.
	 * 
	 * @param str
	 *            사용되지 않음
	 * @return 항상 빈 문자열
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String AES_Encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] keyData = secretKey.getBytes();

		KeyGenerator skey = KeyGenerator.getInstance("AES");
		skey.init(256);
		Trace.d("skey.toString() : " + skey.generateKey().toString());
		SecretKey secretKey = new SecretKeySpec("hellohellohellohello".getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] ptext = "hello".getBytes();
        byte[] ctext = cipher.doFinal(ptext);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] ctext2 = cipher.doFinal(ctext);

        String originstr2 = new String(ctext2);

		return "";
	}

	/**
	 * AES 복호화
	 * 
	 * @param str
	 *            복호화할 문자열
	 * @return 복호화된 문자열
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static String AES_Decode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		// Expects Base64 text of AES-CBC ciphertext made with the same key and IV; the 32 key
		// bytes select AES-256, and the 16 IV bytes match the AES block size.
		byte[] keyData = secretKey.getBytes();
		SecretKey secureKey = new SecretKeySpec(keyData, "AES");
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(IV.getBytes("UTF-8")));
		// Base64.DEFAULT accepts line breaks in the input; the decoded length must be a multiple
		// of 16, or doFinal throws IllegalBlockSizeException.
		byte[] byteStr = Base64.decode(str, Base64.DEFAULT);
		// doFinal strips the PKCS5 padding, and a wrong key, wrong IV or corrupted data usually
		// ends in BadPaddingException; the remaining bytes are read as UTF-8.
		return new String(c.doFinal(byteStr), "UTF-8");
	}
}

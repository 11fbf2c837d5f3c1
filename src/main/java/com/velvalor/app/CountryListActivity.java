/*
 * A dimmed picker that lists countries from CountryDataDBHelper and returns the tapped CountryData
 * under the "CountryData" extra with RESULT_OK. Any other way out leaves the RESULT_CANCELED set
 * in onCreate. The search button swaps the title and button for a text field. Each edit runs a new
 * database query and replaces mCountryDataList, and the adapter reads that field directly, so
 * notifyDataSetChanged shows the new rows. Back or Done first leaves search mode; tapping the
 * content root closes the picker.
 */
package com.velvalor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalor.app.util.CountryData;
import com.velvalor.app.util.CountryDataDBHelper;

import java.util.ArrayList;

public class CountryListActivity extends Activity {
	private static final String TAG = CountryListActivity.class.getSimpleName();
	private ListView mLvCountryListView;
	private ArrayList<CountryData> mCountryDataList;

	private CountryDataDBHelper countryDataDBHelper;

	private CountryListAdapter mCountryListAdapter;

	private TextView tvCountryListTitle;
	private Button btnSearch;
	private EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_list_activity);
		// Dims the activity behind this window to half strength so the list looks like a dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.5f);

		// Set first so back, tapping outside, or any close other than an item tap reports a
		// cancel.
		setResult(RESULT_CANCELED);

		countryDataDBHelper = new CountryDataDBHelper(this);
		mCountryDataList = countryDataDBHelper.getCountryData();

		initContenView();
		setEventAction();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard before pausing so it does not stay over the next screen.
		View vView = getCurrentFocus();
		if(vView != null){
			InputMethodManager vInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			vInputManager.hideSoftInputFromWindow(vView.getWindowToken(), 0);
		}

		super.onPause();
	}

	private void initContenView() {
		mLvCountryListView = findViewById(R.id.lvCountryList);
		mCountryListAdapter = new CountryListAdapter();

		mLvCountryListView.setAdapter(mCountryListAdapter);

		tvCountryListTitle = findViewById(R.id.tvCountryListTitle);
		tvCountryListTitle.setVisibility(View.VISIBLE);
		btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setVisibility(View.VISIBLE);
		etSearch = findViewById(R.id.etSearch);
		etSearch.setVisibility(View.GONE);
	}

	private void setEventAction() {
		btnSearch.setOnClickListener(showOnClickListener);
		
		// Done is the only editor action handled; it hides the keyboard and returns to title mode,
		// the same steps as onBackPressed.
		etSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager vInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					vInputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
					etSearch.clearFocus();
					
					btnSearch.setVisibility(View.VISIBLE);
					tvCountryListTitle.setVisibility(View.VISIBLE);
					etSearch.setVisibility(View.GONE);
					
					handled = true;
				}

				return handled;
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text reloads the full list and any other text runs the filtered query.
				// Either way the field gets a new list before notify.
				int vLength = s.length();
				
				if (vLength == 0){
					mCountryDataList = countryDataDBHelper.getCountryData();
					mCountryListAdapter.notifyDataSetChanged();
				}
				else{
					mCountryDataList = countryDataDBHelper.getCountryData(s.toString());
					mCountryListAdapter.notifyDataSetChanged();
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mLvCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the current, possibly filtered, list, which is the same list
				// the adapter drew.
				CountryData vCountryData = mCountryDataList.get(position);

				Intent retIntent = new Intent();
				retIntent.putExtra("CountryData", vCountryData);
				setResult(RESULT_OK, retIntent);

				finish();
			}
		});

		// A tap on the root content view, outside the list rows, closes the picker as a cancel.
		findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() 
	{
		// A hidden title means search mode is active, so back only leaves search and the activity
		// stays open.
		if (tvCountryListTitle.getVisibility() == View.GONE) {
			InputMethodManager vInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			vInputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			etSearch.clearFocus();

			btnSearch.setVisibility(View.VISIBLE);
			tvCountryListTitle.setVisibility(View.VISIBLE);
			etSearch.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	View.OnClickListener showOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Posted so focus and the keyboard are requested after the field below has been made
			// visible.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					etSearch.requestFocus();
					InputMethodManager vInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					vInputManager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
				}
			});

			btnSearch.setVisibility(View.GONE);
			tvCountryListTitle.setVisibility(View.GONE);
			etSearch.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Every call reads the outer mCountryDataList, so replacing that field and notifying is enough
	 * to refresh. getItem and getItemId are placeholders; the click handler reads the list itself.
	 */
	public class CountryListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCountryDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_list_row, null);

				holder.mTvCountryName = convertView.findViewById(R.id.tvCountryName);
				holder.mTvCountryCode = convertView.findViewById(R.id.tvCountryCode);

				convertView.setTag(holder);
			} else {
				// Reused rows keep their Holder in the tag, which saves another findViewById.
				holder = (Holder) convertView.getTag();
			}

			holder.mTvCountryName.setText(mCountryDataList.get(position).getCountry());
			// The phone code is shown with a leading "+", so a code of 82 appears as "+82".
			holder.mTvCountryCode.setText("+" + mCountryDataList.get(position).getPhoneCode());

			return convertView;
		}

		public class Holder {
			TextView mTvCountryName;
			TextView mTvCountryCode;
		}
	}
}

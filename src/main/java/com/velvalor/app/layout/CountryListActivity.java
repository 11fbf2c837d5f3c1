/*
 * Presents a dimmed, dialog-like list of countries read from a local database and returns the
 * tapped one to the caller as the "CountryData" extra with RESULT_OK. A header holding a title and
 * a search button swaps with a text box; each text change re-queries the database and replaces
 * mCountryDataList, which the inner adapter reads on every call, so notifying the adapter is
 * enough to redraw. The Done key and the back key leave search mode, while back in title mode, a
 * background tap, or any exit other than an item tap returns RESULT_CANCELED.
 */
package com.velvalor.app.layout;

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

import com.velvalor.app.R;
import com.velvalor.app.util.CountryData;
import com.velvalor.app.util.CountryDataDBHelper;
import com.velvalor.app.util.Trace;

import java.util.ArrayList;

/**
 * 국가 선택
 */
public class CountryListActivity extends Activity {

    private static final String TAG = "CountryListActivity";

    /**
     * 국가 리스트
     */
    private ArrayList<CountryData> mCountryDataList;

    /**
     * 국가 리스트 뷰
     */
    private ListView mLvCountryListView;

    /**
     * 국가 어댑터
     */
    private CountryListAdapter mCountryListAdapter;

    /**
     * 국가 데이터 헬퍼
     */
    private CountryDataDBHelper countryDataDBHelper;

    /**
     * 0 국가 목록
     */
    private TextView tvCountryListTitle;

    /**
     * 1 검색 버튼
     */
    private Button btnSearch;

    /**
     * 2 검색 텍스트 박스
     */
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_list_activity);

        // Dims what is behind this window by half, so the calling screen stays faintly visible
        // around the list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND); //Dim 효과를 나타냄
        getWindow().setDimAmount(0.5f);     //0.0 ~ 1.0

        // The default result, kept unless an item tap replaces it with RESULT_OK.
        this.setResult(RESULT_CANCELED);

        countryDataDBHelper = new CountryDataDBHelper(this);
        // The list must be loaded before initContenView attaches the adapter, since getCount reads
        // it.
        mCountryDataList = countryDataDBHelper.getCountryData();

        // 컨텐츠 영역 초기
        initContenView();

        // 이벤트 처리
        setEventAction();
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard of whichever view has focus, so it does not stay open after this
        // screen goes to the background.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * 컨텐츠 영역 초기
     */
    private void initContenView() {

        mLvCountryListView = findViewById(R.id.lvCountryList);
        mCountryListAdapter = new CountryListAdapter();
        mLvCountryListView.setAdapter(mCountryListAdapter);

        // 0 국가 목록
        tvCountryListTitle = findViewById(R.id.tvCountryListTitle);
        tvCountryListTitle.setVisibility(View.VISIBLE);

        // 1 검색 버튼
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setVisibility(View.VISIBLE);

        // 2 검색 텍스트 박스
        etSearch = findViewById(R.id.etSearch);
        // The screen opens in title mode; the search box appears only after the search button is
        // tapped.
        etSearch.setVisibility(View.GONE);
    }

    /**
     * 이벤트 처리
     */
    private void setEventAction() {
        // 검색 버튼 리스너
        btnSearch.setOnClickListener(showOnClickListener);

        // 키보드 완료 액션
        etSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // 입력 정보
        etSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 액션
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done leaves search mode but keeps the typed text, so the list stays filtered.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    etSearch.clearFocus();

                    btnSearch.setVisibility(View.VISIBLE);
                    tvCountryListTitle.setVisibility(View.VISIBLE);
                    etSearch.setVisibility(View.GONE);

                    return true;
                }
                return false;
            }
        });
        // 텍스트 변경 리스너
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box reloads the full list; for example, deleting the last typed
                // letter brings back every country.
                if (s.length() == 0) {
                    mCountryDataList = countryDataDBHelper.getCountryData();
                    mCountryListAdapter.notifyDataSetChanged();
                } else {
                    // The matching rule for the typed text lives in the database helper.
                    mCountryDataList = countryDataDBHelper.getCountryData(s.toString());
                    mCountryListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 국가 리스트 뷰 아이템 클릭
        mLvCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the current list, full or filtered, which is the same list
                // the adapter draws from.
                CountryData data = mCountryDataList.get(position);
                Intent intent = new Intent();
                intent.putExtra("CountryData", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // 백그라운드 터치 클릭 처리
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 검색 등록 클릭 하면 표출
     */
    View.OnClickListener showOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Posted because etSearch is still GONE here and only becomes visible a few lines
            // below; running later lets it take focus and show the keyboard once visible.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    etSearch.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
                }
            });

            btnSearch.setVisibility(View.GONE);
            tvCountryListTitle.setVisibility(View.GONE);
            etSearch.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onBackPressed() {
        // A hidden title means search mode, so back first returns to title mode and only a second
        // back closes the screen.
        if (tvCountryListTitle.getVisibility() == View.GONE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

            etSearch.clearFocus();

            btnSearch.setVisibility(View.VISIBLE);
            tvCountryListTitle.setVisibility(View.VISIBLE);
            etSearch.setVisibility(View.GONE);

        } else {
            super.onBackPressed();
        }
    }

    public class CountryListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCountryDataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Neither this nor getItemId is used by the item click, which reads mCountryDataList
            // by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row keeps its Holder in the tag, so its text views are not looked up
            // again.
            Holder holder = null;
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_list_row,
                        null);
                holder.mTvCountryName = view.findViewById(R.id.tvCountryName);
                holder.mTvCountryCode = view.findViewById(R.id.tvCountryCode);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            holder.mTvCountryName.setText(mCountryDataList.get(position).getCountry());
            // Prefixes the phone code, so a code of 82 shows as "+82".
            holder.mTvCountryCode.setText("+" + mCountryDataList.get(position).getPhoneCode());
            return view;
        }

        public class Holder {
            TextView mTvCountryName;
            TextView mTvCountryCode;
        }
    }
}

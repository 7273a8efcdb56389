/*
 * Base screen for a searchable list that subclasses fill and that returns a pick to the caller.
 * onCreate inflates the layout, wires the search field and starts mAllItems empty, and subclasses
 * swap in their own list after calling super. onStart wraps that list in a new adapter. Each
 * keystroke restarts a 500 ms delay, after which mUpdateTimeTask filters the adapter. mAdapter is
 * null until onStart, so the task must not run earlier.
 */
package au.com.zalsalix.core;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.zalsalix.R;
import au.com.zalsalix.lib.CcnArrayListAdapter;
import au.com.zalsalix.lib.LogHelper;

import java.util.ArrayList;

public class ItemList extends TaxiListActivity {

	protected TextView mTitleLabel;
	/**
	 * The adapter built in onStart holds whatever list this field refers to then, so replacing the
	 * field afterwards does not reach the adapter until the next start.
	 */
	protected ArrayList<Object> mAllItems;
	protected CcnArrayListAdapter mAdapter;
	/**
	 * onCreate overwrites this with the intent's searchable extra, which reads as false when
	 * absent, so the search row is hidden unless the caller asks for it.
	 */
	protected boolean mIsSearchable = true;
	protected int mContentViewResourceID = R.layout.generic_list;
    private LinearLayout mListView;

	protected EditText mSearchField;

    private LinearLayout mSearchRow;

    protected Handler mHandler = new Handler();

	public boolean mEnableHeadings = true;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    try {
            setContentView(mContentViewResourceID);
            mIsSearchable = this.getIntent().getExtras().getBoolean("searchable");

            mTitleLabel = (TextView) this.findViewById(R.id.titleLabel);
            mListView = (LinearLayout) this.findViewById(R.id.listView);

            mSearchRow = (LinearLayout) this.findViewById(R.id.searchRow);
            mSearchField = (EditText) this.findViewById(R.id.searchField);
            mSearchField.addTextChangedListener(filterTextWatcher);

            if (!mIsSearchable) {
                mListView.removeView(mSearchRow);
            }

            mAllItems = new ArrayList<Object>();

            this.getListView().setTextFilterEnabled(true);
            this.getListView().setFastScrollEnabled(true);
        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
	    try {
            // The adapter is built here rather than in onCreate, so it sees the list and heading
            // flag that subclasses assign after super.onCreate. It is rebuilt on every start, and
            // a search term still in the field is applied to it again.
            mAdapter = new CcnArrayListAdapter(this, R.layout.custom_row, R.id.row_item, mAllItems);
            mAdapter.mEnableHeadings = mEnableHeadings;
            this.setListAdapter(mAdapter);
            if (mSearchField.length() > 0) mUpdateTimeTask.run();
        } catch (Exception ex) {
            LogHelper.Error("zalsaLix", ex);
            mPopupDialogManager.showApplicationError(mStopActivityListener);
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Restart the delay so filtering runs only once typing pauses
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 500);
        }

    };

    /**
     * Runs on the main thread through mHandler and reads the field's text when it runs, not when
     * it was posted, so only the latest term is applied.
     */
    protected Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
			mAdapter.getFilter().filter(mSearchField.getText());
		}
    };
}

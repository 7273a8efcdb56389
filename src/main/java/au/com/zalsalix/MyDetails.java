/*
 * Lets the user edit their phone number, contact name, email and password, check them, and save
 * them through a background task. When the saved phone number differs from the one loaded at
 * start, a successful save starts a chain of syncs: static data, then favourites, then bookings.
 * Each task's completion callback starts the next step. Each step shows a wait message and posts a
 * 60 second runnable on the shared mStopHandler; if its task is still running then, the runnable
 * cancels it and offers a retry. The final success dialog closes the screen, and on first use it
 * also opens MainMenu.
 */
package au.com.zalsalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import au.com.zalsalix.core.AdvancedSettings;
import au.com.zalsalix.core.AdvancedSettingsRow;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.listener.IBookingSyncListener;
import au.com.zalsalix.listener.IFavouriteSyncListener;
import au.com.zalsalix.listener.ISynchroniseStaticDataListener;
import au.com.zalsalix.tasks.BookingsSyncTask;
import au.com.zalsalix.tasks.FavouritesSyncTask;
import au.com.zalsalix.tasks.SaveAuthenticationTask;
import au.com.zalsalix.tasks.StaticDataSyncTask;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

public class MyDetails extends TaxiActivity implements
		ISynchroniseStaticDataListener, IFavouriteSyncListener,
		IBookingSyncListener {

	/**
	 * Loaded from storage in onCreate, overwritten from the fields in saveContact, and passed as
	 * is to the save task.
	 */
	private CcnAuthentication mCustAuth;
	private EditText mPhoneNumberField;
	private EditText mContactNameField;
	private EditText mEmailField;
	private EditText mPwdField;
	private AdvancedSettingsRow mAdvancedSettings;

	private SaveAuthenticationTask mSaveTask;
	private StaticDataSyncTask mSyncStaticData;
	private FavouritesSyncTask mSyncFavouritesTask;
	private BookingsSyncTask mSyncBookingsTask;

	/**
	 * Shared by the save and sync steps to run their 60 second timeout runnables.
	 */
	private Handler mStopHandler = new Handler();

	/**
	 * Phone number as loaded at start; saveContact compares the edited number against it to decide
	 * whether the sync chain runs.
	 */
	private String mOldPhoneNumber;
	private boolean mDoSync = false;
	/**
	 * True when the stored details were not valid at start; mStopMyDetailsListener then opens
	 * MainMenu before finishing.
	 */
	private boolean mIsFirstTime = false;

	private static final String MESSAGE_UNABLE_TO_SYNC = "Unable To Sync Your Data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.my_details);
			mOptionsMenuResourceID = R.menu.my_details_menu;

			mPhoneNumberField = (EditText) findViewById(R.id.phone_number);
			mContactNameField = (EditText) findViewById(R.id.contact_name);
			mEmailField = (EditText) findViewById(R.id.email);
			mPwdField = (EditText) findViewById(R.id.pwd);

			mCustAuth = new CcnAuthentication(this);
			mOldPhoneNumber = mCustAuth.phoneNumber;
			mIsFirstTime = !mCustAuth.isValid();
			mPhoneNumberField.setText(mCustAuth.phoneNumber);
			mContactNameField.setText(mCustAuth.contactName);
			mEmailField.setText(mCustAuth.emailAddress);
			// When a password is stored, the field shows the literal text "Password" rather than
			// the stored value; saveContact treats that text as unchanged.
			if (Utilities.getStringLength(mCustAuth.userPassword) != 0) {
				mPwdField.setText("Password");
			}

			mPwdField
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Clears the field each time it gains focus, so the placeholder, or
							// anything typed before, is wiped and the password has to be typed
							// again.
							if (mPwdField.hasFocus()) {
								mPwdField.setText("");
							}
						}
					});

			mAdvancedSettings = (AdvancedSettingsRow) findViewById(R.id.advancedSettingsRow);
			// Without advanced settings support, the row is disabled and removed from the layout,
			// so mOpenAdvancedSettings is never attached.
			if (mFeaturePermissions.supportsAvancedSettings()) {
				mAdvancedSettings.setOnClickListener(mOpenAdvancedSettings);
			} else {
				mAdvancedSettings.setEnabled(false);
				mAdvancedSettings.setVisibility(View.GONE);
			}

		} catch (Exception ex) {
			// Any failure while building the screen logs the error and shows an application error
			// whose listener stops the activity.
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code. Only 17 is handled: it reloads the
		// active region and the stored details into mCustAuth and refreshes the row's text. Any
		// other result is ignored.
		switch (resultCode) {
		case 17:
			mActiveRegion = Utilities.getActiveRegion(this);
			mCustAuth.loadAuthentication();
			mAdvancedSettings.updateText();
			break;
		}
	}

	protected View.OnClickListener mOpenAdvancedSettings = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyDetails.this, AdvancedSettings.class);
			MyDetails.this.startActivityForResult(intent, 17);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// The forward button is a second path into saveContact, alongside the save menu item.
		mForwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveContact();
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		int itemID = item.getItemId();
		if (itemID == R.id.back_item) {
			finish();
		} else if (itemID == R.id.save_item) {
			saveContact();
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}

		return handled;
	}

	/**
	 * Shares the activity's monitor with the sync starters, so a button press and a dialog retry
	 * cannot build tasks at the same time.
	 */
	private synchronized void saveContact() {
		try {
			mCustAuth.contactName = mContactNameField.getText().toString();
			mCustAuth.phoneNumber = mPhoneNumberField.getText().toString();
			mCustAuth.emailAddress = mEmailField.getText().toString();

			String pwdText = mPwdField.getText().toString();
			// Text equal to "Password" in any case is taken as the untouched placeholder, and empty
			// text as no new password, so the stored password is kept. Any other text is encrypted
			// as the new password.
			if (!pwdText.equalsIgnoreCase("Password") && pwdText.length() > 0) {
				mCustAuth.encryptPassword(pwdText);
			}

			// The comparison ignores case. For example, "0412345678" loaded and "0412345678" saved
			// means no sync, while any changed digit sets mDoSync.
			if (mOldPhoneNumber.equalsIgnoreCase(mCustAuth.phoneNumber)) {
				mDoSync = false;
			} else {
				mDoSync = true;
			}

			// Validation happens before any task starts; when it fails, no task or timeout is
			// posted.
			if (!mCustAuth.isValid()) {
				mPopupDialogManager.showErrorMessage("Data Entry Error",
						mCustAuth.getErrorMessage(), null);
			} else {
				mPopupDialogManager.showWaitMessage("Saving Your Details");
				mSaveTask = new SaveAuthenticationTask(this);
				mSaveTask.execute(mCustAuth);
				// This is a 60 second watchdog. If the task has finished by then, mStopSaveTask
				// does nothing. An earlier attempt's watchdog is removed first.
				mStopHandler.removeCallbacks(mStopSaveTask);
				mStopHandler.postDelayed(mStopSaveTask, 60000);
			}
		} catch (Exception ex) {
			LogHelper.Error("zalsaLix", ex);
			mPopupDialogManager.showApplicationError(null);
		}
	}

	/**
	 * Handles the save result. A timeout offers a retry or closes the activity. Account not found,
	 * wrong password or failed authentication offer Get Help or Try Again, but only when a help
	 * URL parameter is set. Any other error shows a plain message.
	 */
	public void contactSaved(CcnError error) {
		mPopupDialogManager.hideWaitMessage();
		if (!error.isSuccess()) {
			String helpUrl = ParameterDAO.getInstance(this)
					.getParameterValue("app_helper_url");

			if (error.errorCode == Errors.WEB_SERVICE_TIMEOUT) {
				mPopupDialogManager.showRetryChoiceMessage(
						"Request Timed Out", mRetrySaveTaskListener,
						mStopActivityListener);
			} else if ((error.errorCode == Errors.ACCOUNT_NOT_FOUND
					|| error.errorCode == Errors.INCORRECT_USER_PASSWORD || error.errorCode == Errors.AUTHENTICATION_FALIED)
					&& Utilities.stringNotEmpty(helpUrl)) {
				mPopupDialogManager.showChoiceMessage("Service Error",
						error.errorMessage, "Get Help", "Try Again",
						mRedirectUrlListener, null);
			} else {
				mPopupDialogManager.showErrorMessage("Service Error",
						error.errorMessage, null);
			}
		} else {
			// Success either starts the sync chain or, when the phone number is unchanged, goes
			// straight to the final saved dialog.
			if (mDoSync) {
				syncStaticData();
			} else {
				mPopupDialogManager.showInfoMessage(
						"Your Details Have Been Saved", mStopMyDetailsListener);
			}
		}
	}

	private synchronized void syncStaticData() {
		mSyncStaticData = new StaticDataSyncTask(this);
		mPopupDialogManager.showWaitMessage("Syncing");
		mSyncStaticData.execute();
		mStopHandler.postDelayed(mStopStaticDataSyncTask, 60000);
	}

	/**
	 * The error is not checked, so the chain always moves on to favourites, even after a failed
	 * static data sync.
	 */
	public void staticDataSynchronised(CcnError error) {
		mPopupDialogManager.hideWaitMessage();
		syncFavourites();
	}

	private synchronized void syncFavourites() {
		mSyncFavouritesTask = new FavouritesSyncTask(this);
		mPopupDialogManager.showWaitMessage("Syncing Favourites");
		mSyncFavouritesTask.execute();
		mStopHandler.postDelayed(mStopSyncFavouritesTask, 60000);
	}

	public void favouriteSyncComplete(CcnError error) {
		mPopupDialogManager.hideWaitMessage();
		// A failed favourites sync offers a retry of favourites only, not of the static data step;
		// success moves on to bookings.
		if (!error.isSuccess()) {
			mPopupDialogManager.showRetryChoiceMessage(MESSAGE_UNABLE_TO_SYNC,
					mRetryFavouriteSyncTaskListener, mStopActivityListener);
		} else {
			syncBookings();
		}
	}

	private synchronized void syncBookings() {
		mSyncBookingsTask = new BookingsSyncTask(this);
		mPopupDialogManager.showWaitMessage("Syncing Bookings");
		mSyncBookingsTask.execute();
		mStopHandler.postDelayed(mStopSyncBookingsTask, 60000);
	}

	/**
	 * Last step of the chain; success shows the same saved dialog as a save that needs no sync.
	 */
	public void bookingSyncComplete(CcnError error) {
		mPopupDialogManager.hideWaitMessage();
		if (!error.isSuccess()) {
			mPopupDialogManager.showRetryChoiceMessage(MESSAGE_UNABLE_TO_SYNC,
					mRetryBookingSyncTaskListener, mStopActivityListener);
		} else {

			mPopupDialogManager.showInfoMessage("Your Details Have Been Saved",
					mStopMyDetailsListener);
		}
	}

	/**
	 * Closes the screen after the final dialog, or when the user declines a retry offered by a
	 * timeout runnable.
	 */
	protected final DialogInterface.OnClickListener mStopMyDetailsListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			LogHelper.Info("zalsaLix",
					"Stop activity listener, closing TaxiActivity");
			// If it's the first time, open the main menu
			if (mIsFirstTime) {
				Intent intent = new Intent(MyDetails.this, MainMenu.class);
				startActivity(intent);
			}
			finish();
		}
	};

	public DialogInterface.OnClickListener mRedirectUrlListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// The help URL is read again at click time rather than taken from contactSaved.
			String helpUrl = ParameterDAO.getInstance(MyDetails.this)
					.getParameterValue("app_helper_url");
			Intent helpPage = new Intent(Intent.ACTION_VIEW,
					Uri.parse(helpUrl));
			startActivity(helpPage);
		}
	};

	/**
	 * Does nothing if the save task has already finished. Otherwise it hides the wait message,
	 * cancels the task with interruption, and offers a retry or closing the screen.
	 */
	protected Runnable mStopSaveTask = new Runnable() {

		public void run() {
			if (mSaveTask.isRunning()) {
				mPopupDialogManager.hideWaitMessage();
				mSaveTask.cancel(true);
				mPopupDialogManager.showRetryChoiceMessage("Unable To Save",
						mRetrySaveTaskListener, mStopMyDetailsListener);
			}
		}
	};

	protected DialogInterface.OnClickListener mRetrySaveTaskListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Runs the whole save again from the current field values, with validation and a fresh
			// timeout.
			saveContact();
		}
	};

	/**
	 * Same pattern for the static data task; a retry restarts only that step, and the chain
	 * continues from its callback.
	 */
	protected Runnable mStopStaticDataSyncTask = new Runnable() {

		public void run() {
			if (mSyncStaticData.isRunning()) {
				mPopupDialogManager.hideWaitMessage();
				mSyncStaticData.cancel(true);
				mPopupDialogManager.showRetryChoiceMessage(
						MESSAGE_UNABLE_TO_SYNC,
						mStopStaticDataSyncTaskListener,
						mStopMyDetailsListener);
			}
		}
	};

	protected DialogInterface.OnClickListener mStopStaticDataSyncTaskListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Restarts the static data sync; the old runnable stays posted, so each retry adds
			// another one.
			syncStaticData();
		}
	};

	/**
	 * Timeout for the favourites task; a retry goes through mRetryFavouriteSyncTaskListener.
	 */
	protected Runnable mStopSyncFavouritesTask = new Runnable() {

		public void run() {
			if (mSyncFavouritesTask.isRunning()) {
				mPopupDialogManager.hideWaitMessage();
				mSyncFavouritesTask.cancel(true);
				mPopupDialogManager.showRetryChoiceMessage(
						MESSAGE_UNABLE_TO_SYNC,
						mRetryFavouriteSyncTaskListener,
						mStopMyDetailsListener);
			}
		}
	};

	protected DialogInterface.OnClickListener mRetryFavouriteSyncTaskListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			syncFavourites();
		}
	};

	/**
	 * Timeout for the bookings task; declining the retry finishes the activity through
	 * mStopMyDetailsListener.
	 */
	protected Runnable mStopSyncBookingsTask = new Runnable() {

		public void run() {
			if (mSyncBookingsTask.isRunning()) {
				mPopupDialogManager.hideWaitMessage();
				mSyncBookingsTask.cancel(true);
				mPopupDialogManager.showRetryChoiceMessage(
						MESSAGE_UNABLE_TO_SYNC,
						mRetryBookingSyncTaskListener, mStopMyDetailsListener);
			}
		}
	};

	protected DialogInterface.OnClickListener mRetryBookingSyncTaskListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Restarts only the bookings step, because the earlier sync steps have already
			// finished.
			syncBookings();
		}
	};
}

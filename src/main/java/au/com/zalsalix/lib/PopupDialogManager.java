/*
 * Shows and hides modal dialogs for one activity, building every alert in the private showDialog
 * and closing every dialog through hideDialog. Each show stores its dialog in the field for its
 * kind. Error, validation, sync and geocoder dialogs share mErrorDialog, and all two-button
 * choices share mChoiceDialog, so the matching hide closes only the most recent dialog of that
 * group. When the activity is finishing, showDialog returns null; the caller stores it and the
 * hide methods accept it.
 */
package au.com.zalsalix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import au.com.zalsalix.vo.CcnError;

/**
 * Modal dialogs for a screen. Screens build this in field initialisers, before the activity is
 * attached, so the constructor only keeps the activity and each dialog is built when shown. No
 * dialog can be cancelled with the back key, because several flows only go on from a button. A
 * null listener only closes the dialog. Call it from the UI thread.
 */
public class PopupDialogManager
{
	private static final String BUTTON_OK = "OK";
	private static final String BUTTON_CANCEL = "Cancel";
	private static final String BUTTON_YES = "Yes";
	private static final String BUTTON_NO = "No";
	private static final String BUTTON_RETRY = "Retry";
	private static final String BUTTON_ENTER_ADDRESS = "Enter Address";
	
	private static final String TITLE_ERROR = "Error";
	private static final String TITLE_APPLICATION_ERROR = "Application Error";
	private static final String TITLE_VALIDATE_ERROR = "Invalid Details";
	private static final String TITLE_SYNC_ERROR = "Sync Failed";
	private static final String TITLE_GEOCODER_ERROR = "Location Error";
	private static final String TITLE_CONFIRM = "Please Confirm";
	
	private Activity mActivity;
	
	/**
	 * The last dialog of each kind, kept so that the matching hide call can close it
	 */
	private Dialog mInfoDialog;
	private Dialog mErrorDialog;
	private Dialog mConfirmDialog;
	private Dialog mChoiceDialog;
	/**
	 * Kept as a ProgressDialog so that showWaitMessage can change the message of the one already
	 * on screen.
	 */
	private ProgressDialog mWaitDialog;
	
	public PopupDialogManager(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Generic application error with one button
	 */
	public void showApplicationError(DialogInterface.OnClickListener listener)
	{
		// The message text comes from the errorMessage of a CcnError built for
		// Errors.APPLICATION_ERROR, not from the caller.
		String msg = new CcnError(Errors.APPLICATION_ERROR).errorMessage;
		mErrorDialog = showDialog(TITLE_APPLICATION_ERROR, msg, BUTTON_OK, listener, null, null);
	}
	
	public void showInfoMessage(String msg, DialogInterface.OnClickListener listener)
	{
		// A null title makes showDialog skip setTitle, so this dialog has no title.
		mInfoDialog = showDialog(null, msg, BUTTON_OK, listener, null, null);
	}
	
	public void hideInfoMessage()
	{
		hideDialog(mInfoDialog);
		// Cleared after dismissing, so a second hide call does nothing and the dialog is no longer
		// referenced.
		mInfoDialog = null;
	}
	
	public void showErrorMessage(String msg, DialogInterface.OnClickListener listener)
	{
		showErrorMessage(TITLE_ERROR, msg, listener);
	}
	
	public void showErrorMessage(String title, String msg, DialogInterface.OnClickListener listener)
	{
		mErrorDialog = showDialog(title, msg, BUTTON_OK, listener, null, null);
	}
	
	public void hideErrorMessage()
	{
		hideDialog(mErrorDialog);
		mErrorDialog = null;
	}
	
	/**
	 * Validation errors, one per line, with a button that only closes the dialog
	 */
	public void showValidateErrorMessage(String msg)
	{
		// The null listener means OK only closes the dialog, and nothing runs afterwards.
		mErrorDialog = showDialog(TITLE_VALIDATE_ERROR, msg, BUTTON_OK, null, null, null);
	}
	
	public void showSyncErrorMessage(String msg, DialogInterface.OnClickListener listener)
	{
		mErrorDialog = showDialog(TITLE_SYNC_ERROR, msg, BUTTON_OK, listener, null, null);
	}
	
	public void showGeocoderErrorMessage(String msg, DialogInterface.OnClickListener listener)
	{
		mErrorDialog = showDialog(TITLE_GEOCODER_ERROR, msg, BUTTON_OK, listener, null, null);
	}
	
	/**
	 * Progress dialog without buttons. Only one is shown: while it is showing, a new call only
	 * changes its message.
	 */
	public void showWaitMessage(String msg)
	{
		// For example, showWaitMessage("Loading") then showWaitMessage("Saving") leaves one dialog
		// reading "Saving"; only after hideWaitMessage does a call build a new one.
		if (null != mWaitDialog && mWaitDialog.isShowing())
		{
			mWaitDialog.setMessage(msg);
			return;
		}
		
		// Checked after the reuse branch, so a dialog already on screen still gets its message
		// updated while the screen closes; only a new dialog is refused.
		if (mActivity.isFinishing())
		{
			LogHelper.Warn("zalsaLix", "Wait message not shown, the screen is closing [" + msg + "]");
			return;
		}
		
		mWaitDialog = new ProgressDialog(mActivity);
		mWaitDialog.setMessage(msg);
		mWaitDialog.setIndeterminate(true);
		// Not cancellable, so it stays until hideWaitMessage runs, even when the back key is
		// pressed.
		mWaitDialog.setCancelable(false);
		mWaitDialog.show();
	}
	
	public void hideWaitMessage()
	{
		hideDialog(mWaitDialog);
		mWaitDialog = null;
	}
	
	/**
	 * OK runs the listener, Cancel only closes the dialog
	 */
	public void showConfirmMessage(String title, String msg, DialogInterface.OnClickListener confirmListener)
	{
		// A null negative listener makes Cancel close the dialog without a callback.
		mConfirmDialog = showDialog(title, msg, BUTTON_OK, confirmListener, BUTTON_CANCEL, null);
	}
	
	public void hideConfirmMessage()
	{
		hideDialog(mConfirmDialog);
		mConfirmDialog = null;
	}
	
	public void showConfirmChoiceMessage(String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener)
	{
		showConfirmChoiceMessage(TITLE_CONFIRM, msg, yesListener, noListener);
	}
	
	public void showConfirmChoiceMessage(String title, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener)
	{
		mChoiceDialog = showDialog(title, msg, BUTTON_YES, yesListener, BUTTON_NO, noListener);
	}
	
	/**
	 * Two buttons with the labels given by the caller
	 */
	public void showChoiceMessage(String title, String msg, String positiveLabel, String negativeLabel,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		mChoiceDialog = showDialog(title, msg, positiveLabel, positiveListener, negativeLabel, negativeListener);
	}
	
	public void hideChoiceMessage()
	{
		hideDialog(mChoiceDialog);
		mChoiceDialog = null;
	}
	
	public void showRetryChoiceMessage(String msg, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener cancelListener)
	{
		// With a null title, showDialog sets no title.
		showRetryChoiceMessage(null, msg, retryListener, cancelListener);
	}
	
	public void showRetryChoiceMessage(String title, String msg, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener cancelListener)
	{
		mChoiceDialog = showDialog(title, msg, BUTTON_RETRY, retryListener, BUTTON_CANCEL, cancelListener);
	}
	
	/**
	 * Retry, or go on with an address entered by hand
	 */
	public void showLocationRetryChoiceMessage(String title, String msg, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener manualListener)
	{
		mChoiceDialog = showDialog(title, msg, BUTTON_RETRY, retryListener, BUTTON_ENTER_ADDRESS, manualListener);
	}
	
	/**
	 * Builds and shows a dialog that the back key cannot cancel. Each button closes the dialog
	 * after running its listener, if any. A null negative label leaves out the second button.
	 * Returns null when the screen is closing, because its window cannot show a dialog then.
	 */
	private Dialog showDialog(String title, String msg, String positiveLabel, DialogInterface.OnClickListener positiveListener,
			String negativeLabel, DialogInterface.OnClickListener negativeListener)
	{
		// Checked first so that no dialog is built against a window that is going away; the caller
		// stores the null that is returned.
		if (mActivity.isFinishing())
		{
			LogHelper.Warn("zalsaLix", "Dialog not shown, the screen is closing [" + msg + "]");
			return null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		if (null != title)
		{
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setCancelable(false);
		// The positive button is always added, so every dialog built here has at least one way to
		// close.
		builder.setPositiveButton(positiveLabel, positiveListener);
		if (null != negativeLabel)
		{
			builder.setNegativeButton(negativeLabel, negativeListener);
		}
		
		// show creates the AlertDialog, displays it and returns it for the caller to keep.
		return builder.show();
	}
	
	/**
	 * Closes the dialog when it is showing, and does nothing otherwise
	 */
	private void hideDialog(Dialog dialog)
	{
		// The null check covers fields that were never set and the null that showDialog returns
		// for a closing screen; isShowing skips dialogs that a button has already closed.
		if (null != dialog && dialog.isShowing())
		{
			try
			{
				dialog.dismiss();
			}
			catch (IllegalArgumentException ex)
			{
				// The screen's window has already gone
				LogHelper.Warn("zalsaLix", ex);
			}
		}
	}
}

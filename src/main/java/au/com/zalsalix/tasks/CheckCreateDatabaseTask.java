/*
 * Prepares the local database in the background: it creates it, opens it, updates it with a
 * CcnAuthentication built from the context, then closes it. On the UI thread the listener gets
 * SUCCESS or a failure code.
 */
package au.com.zalsalix.tasks;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import au.com.zalsalix.dao.DatabaseHelper;
import au.com.zalsalix.lib.Errors;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.listener.ICreateDatabaseListener;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;

import java.io.IOException;

public class CheckCreateDatabaseTask extends AsyncTask<Void, Void, CcnError> {
	
	private ICreateDatabaseListener mListener;
	private Context mContext;
	private CcnAuthentication mCustomerAuthentication;
	
	public CheckCreateDatabaseTask(ICreateDatabaseListener listener){
		mContext = (Context)listener;
		mListener = listener;
	}
	
	@Override
	protected CcnError doInBackground(Void... voids) {
		CcnError ccnError;
		// Built outside the try so the catch blocks can delete the database through it.
		DatabaseHelper myDbHelper = new DatabaseHelper(mContext);
		try {
			myDbHelper.createDatabase();
			myDbHelper.openDatabase();
			mCustomerAuthentication = new CcnAuthentication(mContext);
			myDbHelper.updateDatabase(mCustomerAuthentication);
			myDbHelper.close();
			ccnError = new CcnError(Errors.SUCCESS);
		 
		} catch (IOException ioe) {
			// An IOException from any step maps to DATABASE_CREATION_FAILED and an SQLException to
			// DATABASE_CREATION_INCOMPLETE. Both are logged at fatal level and the database is
			// deleted. Other runtime exceptions are not caught here.
			ccnError = new CcnError(Errors.DATABASE_CREATION_FAILED);
			LogHelper.Fatal("zalsaLix", ioe);
			myDbHelper.deleteDatabase();
		} catch(SQLException sqle){
			ccnError = new CcnError(Errors.DATABASE_CREATION_INCOMPLETE);
			LogHelper.Fatal("zalsaLix", sqle);
			myDbHelper.deleteDatabase();
		}
		return ccnError;
	}
	
    @Override
    protected void onPostExecute(CcnError ccnError) {
    	mListener.databaseCreationComplete(ccnError);
    }
    
	public boolean isRunning(){
		return getStatus().equals(AsyncTask.Status.RUNNING);
	}
}

package au.com.zalsalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import au.com.zalsalix.core.HelpViewer;
import au.com.zalsalix.core.TaxiActivity;
import au.com.zalsalix.dao.RankDAO;
import au.com.zalsalix.fareestimator.FareEstimatorForm;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.ranks.RankMapGson;
import au.com.zalsalix.vo.CcnAuthentication;

/**
 * Tools menu with Help, Ranks, Fare estimate and Contact details rows. mPopupDialogManager,
 * mActiveRegion and mFeaturePermissions are inherited from TaxiActivity.
 */
public class ToolsMenu extends TaxiActivity
{
	private TableRow mHelpCell, mRanksCell, mFareEstimatorCell, mContactDetailsCell;
	private CcnAuthentication mCustomerAuthentication;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.tools_menu);
			// Find the menu cells
			mHelpCell = (TableRow)findViewById(R.id.helpCell);
			mRanksCell = (TableRow)findViewById(R.id.ranksCell);
			mFareEstimatorCell = (TableRow)findViewById(R.id.fareEstimatorCell);
			mContactDetailsCell = (TableRow)findViewById(R.id.contactDetailsCell);
			
			/*** Table cell listeners ***/
			mHelpCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Redirect to the Help screen
					showHelp();
				}
			});	
			
			mRanksCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Redirect to the Taxi Ranks activity
					showRanks();
				}
			});
			
			mFareEstimatorCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Redirect to the Fare estimator
					startActivity(new Intent(ToolsMenu.this, FareEstimatorForm.class));
				}
			});
			
			mContactDetailsCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Redirect to the Contact details activity (MyDetails)
					showMyDetails();
				}
			});
		}
		catch(Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
			
			// An error occurred
    		mPopupDialogManager.showApplicationError(mStopActivityListener);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

   		// Update the active region
		updateActiveRegion();
				
   		// The first resume creates the details; later resumes reload them, picking up changes made
   		// while away, for example in MyDetails.
   		if(mCustomerAuthentication == null)
   		{
			// Create the cusomer authentication object
			mCustomerAuthentication = new CcnAuthentication(this);
   		}
   		else
   		{
   			// Reload the authentication
   			mCustomerAuthentication.loadAuthentication();
   		}
   		
   		// Enable or disable the cells based on the permissions
   		activatePermissions();
	}
	
	/**
	 * Enables and disable buttons based on the state of
	 * various permissions.
	 */
	private void activatePermissions()
	{
		// Do we have taxi ranks for this region?
		RankDAO dao = RankDAO.getInstance(this);
		// Runs on every resume after updateActiveRegion, so the check uses the current region.
		boolean hasRanks = dao.regionHasRanks(mActiveRegion.regionID);
		
		// The Ranks row shows only when the region has ranks and the permission allows finding a
		// rank.
		if(hasRanks == true && mFeaturePermissions.canFindRank == true)
		{
			// Enables showRanks button
			mRanksCell.setEnabled(true);
			mRanksCell.setVisibility(View.VISIBLE);
		}
		else
		{
			// Disable the showRanks button
			mRanksCell.setEnabled(false);
			// GONE also removes the row from the layout, so no blank space is left.
			mRanksCell.setVisibility(View.GONE);		
		}
		
		// The Fare estimate row shows only when the permission allows estimating a fare
		mFareEstimatorCell.setVisibility(mFeaturePermissions.canEstimateFair ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Starts the Help activity
	 */
	private void showHelp()
	{
		Intent i = new Intent(this, HelpViewer.class);
		startActivity(i);
	}
	
	/**
	 * Starts the MyDetails activity (Account information)
	 */
	private void showMyDetails()
	{
		Intent i = new Intent(this, MyDetails.class);
		startActivity(i);
	}
	
	/**
	 * Starts the taxi ranks map, or shows a message if GPS is disabled
	 */
	private void showRanks()
	{
 		// GPS is checked on every tap, since it can be switched off while the menu is open.
 		if(mFeaturePermissions.isGpsEnabled() == false){
			
			// Prints message on screen when GPS not enabled
			mPopupDialogManager.showInfoMessage(getString(R.string.message_gps_disabled), new DialogInterface.OnClickListener()  
			{
				public void onClick(DialogInterface dialog, int which)  
				{
					mPopupDialogManager.hideInfoMessage();
				}
			});
 		}
 		else{
			// Open the map to show the taxi ranks
			Intent i = new Intent(this, RankMapGson.class);
			startActivity(i);
 		}
	}
}

package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Remark;
import au.com.zalsalix.lib.Utilities;

import java.util.ArrayList;

/**
 * Unlike the other DAOs here, this class has no shared instance; callers construct their own.
 */
public class RemarkDAO extends DatabaseHelper {
	
	public RemarkDAO(final Context context) {
		super(context);
	}
	
	/**
	 * Delete all of the remarks
	 * 
	 * @return void
	 */
	public void deleteRemarks() {
		
		// Removes every remark; no row is kept.
		LogHelper.Debug(this.mLogTag, "Delete all remarks");
		
		// Build the SQL
		final String query = "DELETE FROM sys_remark";
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		
		// execute the SQL
		this.db.execSQL(query);		
		
		/* CLOSE THE DATABASE */		
		this.db.close();
		
	}
	
	/**
	 * Insert the specified remark
	 * 
	 * @param remark
	 * 
	 * @return void
	 */
	public void insertRemark(final Remark remark) {
		
		LogHelper.Debug(this.mLogTag, "Inserting remark [" + remark.remarkID + "] " +
											"with value [" + remark.remarkText + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "INSERT INTO sys_remark" +
									"( remark_id" +
									", remark_text" +
									") " +
				"VALUES (?,?)";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// No existence check is made before inserting. Apart from clearing the table, inserting is
		// the only write this class performs.
		this.db.execSQL(query, new String[] {
			Integer.toString(remark.remarkID),
			remark.remarkText
										});
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
	/**
	 * Return the details of the specified remark
	 * 
	 * @param remarkText
	 * 
	 * @return Remark
	 */
	public Remark getRemark(final String remarkText) {
		
		
		// Looks the remark up by its text, not its id. With no match, the new Remark is returned
		// unchanged; with several rows of the same text, the last one read wins.
		LogHelper.Debug(this.mLogTag, "Get remark [" + remarkText + "]");
                //@formatter:off
				final String query = "SELECT remark_id, remark_text "
										+ "FROM sys_remark "
										+"where remark_text = ?";
                //@formatter:on
                
                /* OPEN THE DATABASE */
                this.openDatabase();
                
                final Cursor result = this.db.rawQuery(query, new String[] { remarkText });
                
                /* Move to the first result */
                result.moveToFirst();
                
                // Holds the remark to return
                final Remark remark = new Remark();
                
                /* Loop over results */
                while (result.isAfterLast() == false) {
                          
                          remark.remarkID = result.getInt(0);
                          // Null text from the table becomes an empty string.
                          remark.remarkText = Utilities.replaceNullWithEmptyString(result.getString(1));
                          
                          /* Move to next row */
                          result.moveToNext();
                          
                }
                
                /* Release the cursor resources */
                result.close();
                
                /* CLOSE THE DATABASE */
                this.db.close();
                
                LogHelper.Debug(this.mLogTag, "Got remarkID [" + remark.remarkID + "] and remarkText ["
                                        + remark.remarkText + "]");
                
                return remark;		
	}
	
	/**
	 * Get an array list of all the remarks
	 * 
	 * @return ArrayList<Object>
	 */
	public ArrayList<Object> getRemarks() {
		
		LogHelper.Debug(this.mLogTag, "Getting all remarks");
		
		// Build the SQL
		final String query = "SELECT remark_id, remark_text "
		+ "FROM sys_remark";
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// There is no ORDER BY, so the list order is whatever SQLite returns and is not
		// guaranteed.
		final Cursor result = this.db.rawQuery(query, null);
		
		/* Move to the first result */
		result.moveToFirst();
		
		// Holds list of elements
		final ArrayList<Object> remarks = new ArrayList<Object>(0);
		
		/* Loop over results */
		while (result.isAfterLast() == false) {
			
			final Remark remark = new Remark();
			remark.remarkID = result.getInt(0);
			// Null text becomes an empty string here too, matching getRemark.
			remark.remarkText = Utilities.replaceNullWithEmptyString(result.getString(1));
			
			/* Add remark to list */
			remarks.add(remark);
			
			/* Move to next row */
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return remarks;
	}
}

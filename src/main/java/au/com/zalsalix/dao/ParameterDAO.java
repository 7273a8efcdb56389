package au.com.zalsalix.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;

import java.util.ArrayList;

/**
 * Reads and writes name/value pairs in sys_parameter. Values are stored as text, and the typed
 * getters parse them on each read.
 */
public class ParameterDAO extends DatabaseHelper {
	
	public static ParameterDAO _instance;
	
	/**
	 * Only the context given on the first call is kept. Later calls return that same instance and
	 * ignore their argument. The public constructor still allows separate instances.
	 */
	public static ParameterDAO getInstance(final Context c) {
		if(_instance == null) {
			_instance = new ParameterDAO(c);
		}
		return _instance;
	}
	
	
	public ParameterDAO(final Context context) {
		super(context);
	}
	
	
	/**
	 * Delete a specified parameter
	 *
	 */
	public void deleteParameter(final String parameterName) {
		
		LogHelper.Debug(this.mLogTag, "Deleting parameter [" + parameterName + "]");
		
		// Build the SQL
		final String query = "DELETE FROM sys_parameter WHERE parameter_name = ? ";
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		
		// execute the SQL
		this.db.execSQL(query, new String[] { parameterName });
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Parameter [" + parameterName + "] deleted");
	}
	
	
	/**
	 * Returns a parameter
	 *
	 * @param parameterName
	 * 
	 * @return Parameter
	 */
	public Parameter getParameter(final String parameterName) {
		
		LogHelper.Debug(this.mLogTag, "Getting parameter [" + parameterName + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "SELECT parameter_name, parameter_value "
							+ "FROM sys_parameter "
							+ "WHERE parameter_name = ? ";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// The name is bound as a query argument, so it is never spliced into the SQL text.
		final Cursor result = this.db.rawQuery(query, new String[] { parameterName });
		result.moveToFirst();
		
		// When no row matches, the no-argument Parameter is returned, so the result is never null.
		// When several rows match, the last one read wins.
		Parameter parameter = new Parameter();
		
		while (result.isAfterLast() == false) {
			parameter = new Parameter(result.getString(0), result.getString(1));
			result.moveToNext();
		}
		
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Got parameter [" + parameter.parameterName
				+ "] with value [" + parameter.parameterValue + "]");
		
		return parameter;
		
	}
	
	
	/**
	 * Get parameter for specified name
	 *
	 * @param String
	 * @return String
	 */
	public String getParameterValue(final String parameterName) {
		
		// When no row matches, this returns whatever value the default Parameter carries.
		final Parameter parm = this.getParameter(parameterName);
		
		return parm.parameterValue;
		
	}
	
	
	/**
	 * Get parameter for specified name as Integer
	 *
	 * @param String
	 * 
	 * @return int
	 */
	public int getParameterValueInteger(final String parameterName) {
		
		int result = 0;
		
		final Parameter parm = this.getParameter(parameterName);
		
		// When the length check reports zero, 0 is returned without parsing. A non-numeric value
		// makes Integer.parseInt throw NumberFormatException, which is not caught here.
		if (Utilities.getStringLength(parm.parameterValue) != 0) {
			result = Integer.parseInt(parm.parameterValue);
		}
		
		return result;
	}
	
	
	/**
	 * Get parameter for specified name as Double
	 *
	 * @param String
	 * 
	 * @return double
	 */
	public double getParameterValueDouble(final String parameterName) {
		
		double result = 0;
		
		final Parameter parm = this.getParameter(parameterName);
		
		// Same rule as the integer getter: 0 when the length is zero. Otherwise a
		// NumberFormatException from Double.parseDouble is not caught.
		if (Utilities.getStringLength(parm.parameterValue) != 0) {
			result = Double.parseDouble(parm.parameterValue);
		}
		
		return result;
	}
	
	
	/**
	 * Get parameter for specified name as Boolean
	 *
	 * @param String
	 * @param boolean defaultValue
	 * 
	 * @return boolean
	 */
	public boolean getParameterValueBoolean(final String parameterName, final boolean defaultValue) {
		
		boolean result = defaultValue;
		
		// Any exception, including a database failure inside getParameter, is logged and
		// defaultValue is returned.
		try {
			
			final Parameter parm = this.getParameter(parameterName);
			
			// The default is kept only when the returned name has zero length. Once a name is
			// present, parseBoolean gives true only for "true" in any case, and false for anything
			// else, including null.
			if (Utilities.getStringLength(parm.parameterName) != 0) {
				result = Boolean.parseBoolean(parm.parameterValue);
			}
			
		} catch (final Exception ex) {
			LogHelper.Warn(this.mLogTag, ex);
		}
		
		return result;
	}
	
	
	/**
	 * Return an array list of all parameters
	 *
	 * @return ArrayList<Object>
	 */
	public ArrayList<Object> getParameters() {
		
		LogHelper.Debug(this.mLogTag, "Getting all parameters");
		
		// Build the SQL
		//@formatter:off
		final String query = "SELECT parameter_name, parameter_value  "
							+ "FROM sys_parameter " + 
							"ORDER BY parameter_name";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// There is no filter, so there are no bind arguments. Rows arrive sorted by name.
		final Cursor result = this.db.rawQuery(query, null);
		result.moveToFirst();
		
		final ArrayList<Object> parameters = new ArrayList<Object>(0);
		
		while (result.isAfterLast() == false) {
			final Parameter parameter = new Parameter(result.getString(0), result.getString(1));
			parameters.add(parameter);
			result.moveToNext();
		}
		
		/* Release the cursor resources */
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		return parameters;
	}
	
	
	/**
	 * Save the specified parameter (insert/update)
	 * 
	 * @param Parameter parameter
	 * 
	 * @return void
	 */
	public void saveParameter(final Parameter parameter) {
		
		// The existence check and the following write each open and close the database separately.
		// An existing name has its value updated; otherwise a new row is inserted.
		final boolean exists = this.parameterExists(parameter.parameterName);
		
		if (exists) {
			this.updateParameter(parameter);
		} else {
			this.insertParameter(parameter);
		}
	}
	
	
	/**
	 * Check to see if the parameter exists
	 *
	 * @param String
	 * 
	 * @return boolean
	 */
	public boolean parameterExists(final String parameterName) {
		
		LogHelper.Debug(this.mLogTag, "Checking parameter [" + parameterName + "] existance");
		
		boolean exists = false;
		
		// Build the SQL
		//@formatter:off
		final String query = "SELECT parameter_name, parameter_value "
				+			"FROM sys_parameter "
				+			"WHERE parameter_name = ? ";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// Only whether a row comes back matters; the selected columns are never read.
		final Cursor result = this.db.rawQuery(query, new String[] { parameterName });
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			exists = true;
			result.moveToNext();
		}
		
		result.close();
		
		/* CLOSE THE DATABASE */
		this.db.close();
		
		LogHelper.Debug(this.mLogTag, "Got parameter [" + parameterName + "] "
				+ (exists ? "exists" : "does not exist"));
		
		return exists;
		
	}
	
	
	/**
	 * Update the specified parameter
	 *
	 * @param Parameter parameter
	 * 
	 * @return void
	 */
	private void updateParameter(final Parameter parameter) {
		
		LogHelper.Debug(this.mLogTag, "Updating parameter [" + parameter.parameterName
				+ "] with value [" + parameter.parameterValue + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "UPDATE sys_parameter "
							+"SET parameter_value = ? "
							+"WHERE parameter_name = ?";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		// Arguments follow placeholder order: the value first, then the name for the WHERE clause.
		this.db.execSQL(query, new String[] {
			parameter.parameterValue,
			parameter.parameterName });
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
	
	/**
	 * Insert the specified parameter
	 *
	 * @param Parameter parameter
	 * 
	 * @return void
	 */
	private void insertParameter(final Parameter parameter) {
		
		LogHelper.Debug(this.mLogTag, "Inserting parameter [" + parameter.parameterName
				+ "] with value [" + parameter.parameterValue + "]");
		
		// Build the SQL
		//@formatter:off
		final String query = "INSERT INTO sys_parameter (parameter_name, parameter_value) "
							+"VALUES (?,?)";
		//@formatter:on
		
		/* OPEN THE DATABASE */
		this.openDatabase();
		this.db.execSQL(query, new String[] {
			parameter.parameterName,
			parameter.parameterValue });
		
		/* CLOSE THE DATABASE */
		this.db.close();
	}
	
}

package au.com.zalsalix.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.notification.CcnNotificationSettings;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnBooking;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

/**
 * SQLite helper whose database file is assembled from bundled asset chunks instead of onCreate,
 * then changed by numbered .sql delta assets applied by build number.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Database Config
    private static String DB_NAME = "zalsaLix.sqlite";
    private static String DB_CHUNK = ".chunk00"; // Chunk asset files are named DB_NAME + DB_CHUNK + index
    private static String DELTA_EXTEN = ".sql";
    /**
     * Delta lines are compared whole and case-insensitively to these markers, so a marker line
     * must carry nothing else, not even spaces.
     */
    private static String SQL_DELIM = "/*separator*/";
    private static String SQL_RECREATE = "/*RecreateDatabase*/";

    protected SQLiteDatabase db;
    protected final Context mContext;
    public String mLogTag = "zalsaLix";

    public DatabaseHelper(Context context) {
        // Version stays 1 and both callbacks are empty; schema changes go through updateDatabase
        // and the stored "version" parameter instead.
        super(context, DB_NAME, null, 1);
        this.mContext = context;
    }

    public void createDatabase() throws IOException {
        boolean dbExist = checkDataBase();
        if(!dbExist){
            // The database does not exist
            LogHelper.Info(mLogTag, "Create database");

            //By calling this method and empty database will be created into the default
            //system path of your application so we are gonna be able to overwrite that
            //database with our database.
            this.getReadableDatabase();

            copyDatabase();
        }
    }

    @Override
    public void onCreate (SQLiteDatabase db) {}

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Queries run on the db field as it stands, so it must already be open when this is called.
     */
    public void updateDatabase(CcnAuthentication custAuth) {

        LogHelper.Info(mLogTag, "Checking for database update");

        ParameterDAO param = ParameterDAO.getInstance(mContext);

        String dbVersion = param.getParameterValue("version");

        LogHelper.Debug(mLogTag, "Database version ["+dbVersion+"] and application version ["+custAuth.applicationVersion+"]");

        int dbBuildNum = extractBuildNumber(dbVersion);
        int appBuildNum = extractBuildNumber(custAuth.applicationVersion);

        // Is the app ahead of the database?
        if (dbBuildNum < appBuildNum) {

            LogHelper.Info(mLogTag, "The application has been updated, updating the database");

            // Apply deltas where necessary
            for (int i = dbBuildNum + 1; i <= appBuildNum; i++) {

                String fileName = getDeltaFileName(i);
                try{
                    InputStream iStream = mContext.getAssets().open(fileName);

                    LogHelper.Info(mLogTag, "Applying updates in ["+fileName+"]");

                    Scanner deltaFile = new Scanner(iStream);

                    // Each line of the delta file is a single query
                    while (deltaFile.hasNextLine()) {
                        String nextQuery = deltaFile.nextLine();
                        // A recreate marker closes the file, rebuilds it from the chunks and opens it
                        // again for the next queries. A failed rebuild goes to the caller as an
                        // SQLException, which deletes the half-built file, so the next start builds it
                        // again.
                        if (nextQuery.equalsIgnoreCase(SQL_RECREATE)) {
                            db.close();
                            try {
                                recreateDatabase(custAuth);
                            } catch (IOException rebuild) {
                                throw new SQLException("Could not recreate the database", rebuild);
                            }
                            openDatabase();
                        }
                        else if (!nextQuery.equalsIgnoreCase(SQL_DELIM)) {
                            LogHelper.Debug(mLogTag, "Running query ["+nextQuery+"]");
                            // Each line goes alone to execSQL, so a statement cannot span lines.
                            db.execSQL(nextQuery);
                        }
                    }
                    deltaFile.close();
                }
                catch(IOException io){
                    LogHelper.Warn(mLogTag, "Could not find file ["+fileName+"]");
                }
            }

            // The version is saved even if some delta files were missing, so those builds are not
            // tried again.
            Parameter newVersion = new Parameter("version", custAuth.applicationVersion);
            param.saveParameter(newVersion);
        }

        LogHelper.Info(mLogTag,"Update complete");
    }

    private String getDeltaFileName(int buildNumber) {
        return new StringBuilder(Integer.toString(buildNumber)).append(DELTA_EXTEN).toString();
    }

    /**
     * Takes the part after the last dot: "2.1.37" gives 37, and a string with no dot is parsed
     * whole. A non-numeric last part throws NumberFormatException.
     */
    public int extractBuildNumber(String appVersion) {
        int index = appVersion.lastIndexOf(".") + 1; // trim up to the prior section
        String token = appVersion.substring(index); // remove the tag
        return Integer.parseInt(token);
    }

    public void deleteDatabase() {

        LogHelper.Info(mLogTag,"Deleting database ["+DB_NAME+"]");

        mContext.deleteDatabase(DB_NAME);
    }

    public void recreateDatabase(CcnAuthentication custAuth) throws IOException {

        // Keep temp store for data
        LogHelper.Warn(mLogTag,"Recreating database");

        // Region, bookings and push settings live in the file being deleted, so they are read
        // first and written back after the rebuild.
        CcnRegion activeRegion = Utilities.getActiveRegion(mContext);

        BookingDAO bkDao = BookingDAO.getInstance(mContext);
        ArrayList<CcnBooking> bookings = bkDao.getAllBookings();

        CcnNotificationSettings pushSettings = new CcnNotificationSettings(mContext);

        // Deleting first makes checkDataBase fail, so createDatabase copies the chunks again.
        deleteDatabase();
        createDatabase();

        custAuth.saveLocally();
        pushSettings.updatePushToken(pushSettings.notificationsEnabled, pushSettings.pushNotificationToken);
        pushSettings.setNotificationOffered(pushSettings.notificationOffered);

        Utilities.setActiveRegion(mContext, activeRegion);

        for(Iterator<CcnBooking> i = bookings.iterator(); i.hasNext(); ) {
            CcnBooking bk = i.next();
            bkDao.createBooking(bk);
        }
    }

    private String getDatabasePath() {
        return mContext.getDatabasePath(DB_NAME).getPath();
    }

    /**
     * Existence is tested by opening the file; any SQLiteException counts as absent. The db field
     * is left closed.
     */
    private boolean checkDataBase(){
        try {
            String myPath = getDatabasePath();
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.close();
            LogHelper.Info(mLogTag, "Database does exist");
            return true;
        }
        catch(SQLiteException e){
            LogHelper.Warn(mLogTag,"Database does not exist");
            return false;
        }
    }

    /**
     * Bytes are appended in chunk order 1 to 6, so the assets must be consecutive slices of one
     * database file. A missing chunk throws IOException.
     */
    private void copyDatabase() throws IOException{
        //Open your local db as the input stream from chunked files
        String outFileName = getDatabasePath();

        LogHelper.Info(mLogTag,"Building Database ["+outFileName+"]");

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //Transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int i = 1, length;

        while (i <= 6) {
            // With DB_CHUNK ending in "00", index 1 gives "zalsaLix.sqlite.chunk001" and index 6
            // gives "zalsaLix.sqlite.chunk006".
            String chkName = new StringBuilder(DB_NAME).append(DB_CHUNK).append(i).toString();

            LogHelper.Info(mLogTag,"Adding asset file ["+chkName+"]");

            InputStream myInput = mContext.getAssets().open(chkName);
            while ((length = myInput.read(buffer)) > 0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myInput.close();
            i++;
        }

        //Close the streams
        myOutput.close();

        LogHelper.Info(mLogTag,"Database build complete");
    }

    public void openDatabase() throws SQLException {
        //Open the database
        String myPath = getDatabasePath();
        // Each call replaces the db field; callers close it when done.
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        db.close();
        super.close();
    }
}

/*
 * Keeps the app's SQLite database through OrmLite. It creates and upgrades the tables for the
 * model classes and saves downloaded data: assessment forms with their pages, assets, questions
 * and options, plus locations, recommendations, work orders and equipment data. It also reads that
 * data back as lists and lookups. Most writes go through DAOs, taken either from the helper
 * returned by DatabaseManager or from this instance's own DAO cache, while many reads run raw SQL
 * on the SQLiteDatabase. Backup and restore copy the database file to and from an AssetsBackup
 * folder on external storage; backupDb must run before the copy, since it sets the file fields the
 * copy reads, and restore and delete end by killing the process.
 */
package pelnerel.busstop.utilities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.busstop.manage.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.Building;
import pelnerel.busstop.Models.XmlModels.Field;
import pelnerel.busstop.Models.XmlModels.LocationDetails;
import pelnerel.busstop.Models.XmlModels.LocationType;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.OrderType;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.Page;
import pelnerel.busstop.Models.XmlModels.Pages;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.Models.XmlModels.Tag;
import pelnerel.busstop.Models.XmlModels.Vehicle;
import pelnerel.busstop.Models.XmlModels.VehicleType;
import pelnerel.busstop.Models.XmlModels.WorkOrderTypes;
import pelnerel.busstop.Models.XmlModels.equipmentmodel.EquipmentLocationMaster;
import pelnerel.busstop.ProgressListener;

/**
 * OrmLite open helper: the framework calls onCreate when the database file is new and onUpgrade
 * when the stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Log tag used only when getGenericDao cannot build a DAO.
     */
    private static final String TAG = "DatabaseHelper";

    // name of the database file for your application
    private static final String DATABASE_NAME = "PelnerelBusStop.sqlite";

    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 8;

    /**
     * Every model class that has a table. onCreate creates them in this order, the version-1
     * upgrade drops them, and clearDbTables with no argument empties each one, so a new model
     * class must be added here to get a table on fresh installs.
     */
    private static Class<?>[] MODEL_CLASSES = new Class<?>[]{
            AssessmentForm.class,
            SupervisorDetails.class,
            Locations.class,
            AssetItem.class,
            AssetItemQuestion.class,
            Option.class,
            AssessmentSession.class,
            Recommendation.class,
            Pages.class,
            OrderType.class,
            Orders.class,
            LocationType.class,
            Vehicle.class,
            VehicleType.class,
            Building.class
    };

    /**
     * The context is kept for preferences, string resources, file paths, toasts, dialogs and
     * deleteDatabase, which later methods use outside any Android callback.
     */
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * DAO cache for getGenericDao, holding pairs of fully qualified class name and DAO; entries
     * are only ever added, so each DAO lives as long as this helper.
     */
    private ArrayList<Pair<String, Object>> mDaoCache = new ArrayList<>();
    private Context mContext;


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            database.execSQL("PRAGMA foreign_keys=ON;");
            database.execSQL("PRAGMA auto_vacuum=FULL;");
            for (Class<?> mClass : MODEL_CLASSES) {
                TableUtils.createTable(connectionSource, mClass);
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // The failure is rethrown unchecked, so it propagates out of the helper's open call
            // instead of leaving the app running with a partly built schema.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only stored versions 1, 6 and 7 have a case; for any other old version the switch matches
     * nothing and the tables are left as they are, while the open helper still records the new
     * version once this returns.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {

        // each upgrade step falls through to the steps of the newer versions
        switch (oldVersion){

            // Version 1 is rebuilt from scratch: every model table is dropped, with missing tables
            // ignored, and onCreate recreates them, so all stored data is lost. A failure is only
            // posted, and control still falls into the version-6 step.
            case 1:
                Log.e("Database Version",oldVersion + "===" + newVersion);

                try {
                    for (Class<?> mClass : MODEL_CLASSES) {
                        TableUtils.dropTable(connectionSource, mClass, true);
                    }
                    onCreate(database, connectionSource);
                } catch (SQLException e) {
                    Util.POST_EXCEPTION(e);
                }

            // Version 6 adds the three text columns that getAllLocations, getAllEquipmentCode and
            // updateLocation read and write, and creates the four equipment tables, all inside one
            // transaction.
            case 6:
                Log.e("Database upgrade" , "6 to 7 add new columan in location table");
                try{
                    database.beginTransaction();
                    database.execSQL("ALTER TABLE locations ADD `LocationType` Varchar");
                    database.execSQL("ALTER TABLE locations ADD `LocationSubtype` Varchar");
                    database.execSQL("ALTER TABLE locations ADD `Location` Varchar");
                    TableUtils.createTable(connectionSource, Building.class);
                    TableUtils.createTable(connectionSource, Vehicle.class);
                    TableUtils.createTable(connectionSource, VehicleType.class);
                    TableUtils.createTable(connectionSource, LocationType.class);
                    database.setTransactionSuccessful();
                } catch (Exception e){
                    Util.POST_EXCEPTION(e);
                } finally {
                    // When an exception skips setTransactionSuccessful, endTransaction rolls back
                    // every step above together, so the columns and tables are added all at once
                    // or not at all, and the error is only posted.
                    database.endTransaction();
                }
                // Stops here when the target version is 7; for target 8 the flow continues into
                // the version-7 step, so an upgrade from 6 to 8 runs both.
                if (newVersion == 7) break;

            // The step from 7 to 8 changes no tables; it only sets the preference keyed by the
            // UserLoggedin string resource to false in the default shared preferences.
            case 7:
            {
                Log.e("On Upgrade:", "New DB version  8, Login Data changed");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putBoolean(mContext.getString(R.string.UserLoggedin), false).apply();
                break;
            }
        }
    }

	/**
	 * Returns an Integer-keyed DAO for the class, scanning the cache for a matching class name
	 * without regard to case. On a miss, OrmLite's getDao builds the DAO and it is cached. If
	 * building fails the error is logged and null is returned, so a caller that chains a call on
	 * the result gets a NullPointerException.
	 */
	public <T> Dao<T, Integer> getGenericDao(final Class<T> clazz) {
		Dao<T, Integer> dao = null;
		for (Pair<String, Object> daoObject : mDaoCache) {
			if (daoObject.first.equalsIgnoreCase(clazz.getName())) {
				// The raw cast relies on each cache entry pairing a class name with the DAO built
				// for that same class below.
				dao = (Dao) daoObject.second;
			}
		}

		if (dao == null) {
			try {

				dao = getDao(clazz);
				mDaoCache.add(new Pair<String, Object>(clazz.getName(), dao));
			} catch (final SQLException e) {
                Log.e(TAG, "Could not retrieve DAO.", e);
			}
		}
		return dao;
	}

    /**
     * Copies the live database file to backupFile, then copies the app's private dataFiles folder
     * to AssetsBackup/dataFiles on external storage. It reads dbFile and backupFile, which only
     * backupDb sets, so it must not run before backupDb.
     */
    private void backUpDBandDataFiles() {
        // If the database file is missing the file copy is skipped, but the media scan, the toast
        // and the folder copy still run.
        if (dbFile.exists()) {
            FileChannel src;
            FileChannel dst;
            try (FileInputStream fileInputStream = new FileInputStream(dbFile);
                 FileOutputStream fileOutputStream = new FileOutputStream(backupFile)) {
                src = fileInputStream.getChannel();
                dst = fileOutputStream.getChannel();
                // transferFrom copies src.size() bytes into the new output file starting at
                // position 0; both channels close with their streams when the try block ends.
                dst.transferFrom(src, 0, src.size());
            } catch (final IOException e) {
                Util.POST_EXCEPTION(e);
            }
        }
        // Asks the media scanner to index the backup file so the media store lists it; no MIME
        // type or completion callback is given.
        MediaScannerConnection.scanFile(
                mContext,
                new String[]{backupFile.getAbsolutePath()},
                null,
                null);
        System.out.println("DB BACKUP!!!!!!!!!!");
        // Toast, like the AlertDialog built in backupDb, needs a thread with a Looper, which in
        // practice means the UI thread.
        Toast.makeText(mContext, ">>" + backupFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

        // COPY DATA FILES FOLDER
        File sourceFile = new File(mContext.getFilesDir(), "/dataFiles");
        File destFile = new File(Environment.getExternalStorageDirectory() + "/AssetsBackup/",
                "dataFiles");



		// When the private folder does not exist yet, both it and the destination are created, so
		// copyDirectory then walks an empty directory instead of failing to open a missing file.
		if (!sourceFile.exists()) {
			sourceFile.mkdirs();
			destFile.mkdirs();
		}

        // A failed folder copy is posted but not rethrown; the database file backup above has
        // already been written by then.
        try {
            copyDirectory(sourceFile, destFile);
        } catch (IOException e) {
            Util.POST_EXCEPTION(e);
        }
    }

    /**
     * Recursively mirrors sourceLocation into targetLocation. Directories are created and walked
     * child by child, and files are copied byte for byte, overwriting existing target files. An
     * IOException is thrown when a needed directory cannot be created or a file cannot be read or
     * written, and it ends the whole copy.
     */
    private void copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir "
                        + targetLocation.getAbsolutePath());
            }

            // list() gives bare entry names, so each one is resolved against both the source
            // folder and the target folder for the recursive call.
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the directory we plan to store the file in exists
            File directory = targetLocation.getParentFile();
            // Failure is only the case where the parent is missing and mkdirs also returns false;
            // a null parent, for a bare file name, needs no folder.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir "
                        + directory.getAbsolutePath());
            }

            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop, and each pass
                // writes exactly the bytes read. For example, a 2500-byte file takes passes of
                // 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

        }
    }

    /**
     * Set by backupDb and read by backUpDBandDataFiles, including later from the dialog's YES
     * click, so they always hold the paths from the latest backupDb call.
     */
    private File dbFile;
    private File backupFile;

    /**
     * Backs up to AssetsBackup/BusStopDB.sqlite on external storage. When that file already
     * exists, a dialog shows its last-modified time and the copy runs only if the user taps YES;
     * otherwise the copy runs at once. The dialog does not block, so the returned file is the
     * target path whether or not a copy has happened yet.
     */
    File backupDb(Context c) {

        // Opening the writable database yields its real file path, and also creates or upgrades
        // the database first if needed.
        SQLiteDatabase db = this.getWritableDatabase();
        dbFile = new File(db.getPath());

        File dir = new File(Environment.getExternalStorageDirectory(), "/AssetsBackup");
        if (!dir.exists()) dir.mkdirs();

        backupFile = new File(dir, "BusStopDB.sqlite");

        if(backupFile.exists()) {

            // Locale.US keeps the month abbreviation in English whatever the device language.
            String dateText = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss" , Locale.US)
                    .format(new Date(backupFile.lastModified()));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
            alertDialog.setMessage("Last Database backup was taken on " + dateText + " ( 0/AssetBackUp/BusStopApp.sqlite ) \n\nDo you want to override it?")
                    .setCancelable(false);

            alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    backUpDBandDataFiles();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // NO only closes the dialog; the earlier backup file is left untouched.
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {

            backUpDBandDataFiles();
        }

        return backupFile;
    }

    /**
     * Overwrites the live database file with a backup, either the given file or, when the argument
     * is null, AssetsBackup/BusStopDB.sqlite. IOExceptions from opening or copying reach the
     * caller, and in that case the process keeps running.
     */
    void restoreDb(File backupFile) throws IOException {

        SQLiteDatabase db = this.getWritableDatabase();
        File dbFile = new File(db.getPath());

        File filepath;
        if(backupFile == null)
            filepath = new File(Environment.getExternalStorageDirectory(), "/AssetsBackup/BusStopDB.sqlite");
        else
            filepath = backupFile;

        try (FileInputStream inputStream = new FileInputStream(filepath);
             FileOutputStream fileOutputStream = new FileOutputStream(dbFile)) {
            FileChannel src = inputStream.getChannel();
            FileChannel dst = fileOutputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
        }

        // After a successful copy the process is killed at once, so the next start opens the
        // restored file through fresh connections rather than this helper's open ones.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Counts Locations rows with the given LOCATION_CODE through a bound parameter. COUNT always
     * returns exactly one row, so moveToFirst and getInt(0) have a row to read even when nothing
     * matches.
     */
    public boolean checkLocationExist(String locationString) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT (*) FROM Locations WHERE LOCATION_CODE=?", new String[]{locationString});

        cursor.moveToFirst();
        boolean exist = (cursor.getInt(0) > 0);
        cursor.close();
        return exist;
    }

    /**
     * Saves forms and everything nested in them, without progress reports. First every form row is
     * saved, so each form has a stored row before its children point to it. Then each form gets
     * its supervisor details, pages, asset items, their questions and each question's options.
     * Every createOrUpdate stands alone with no surrounding transaction, so the first failure
     * posts the exception and returns false, keeping whatever was saved before it.
     */
    boolean updateFormsData (ArrayList<AssessmentForm> assessmentFormList) {
        for (int i = 0; i < assessmentFormList.size(); i++) {
            try {
                DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).createOrUpdate(assessmentFormList.get(i));
            } catch (final Exception e) {

                Util.POST_EXCEPTION(e);

                return false;
            }
        }

        for (int i = 0; i < assessmentFormList.size(); i++) {

            Log.e("forms", assessmentFormList.size() + "");
            AssessmentForm assessmentForm = assessmentFormList.get(i);

            // SUPERVISOR DETAILS INSERTED
            for (int j = 0; j < assessmentForm.getSupervisorDetails().getDetailFields().size(); j++) {
                SupervisorDetails supervisorDetails = new SupervisorDetails();
                Field field = assessmentForm.getSupervisorDetails().getDetailFields().get(j);

                supervisorDetails.setmAssessmentForm(assessmentForm);
                supervisorDetails.setDetailName(field.getLabel());
                supervisorDetails.setDetailType(field.getInput());
                supervisorDetails.setDetailId(field.getType());
                supervisorDetails.setAutoPopulate(field.getAutoPopulate());
                supervisorDetails.setDefaultOpt(field.getDefaultOpt());
                try {
                    DatabaseManager.getInstance().getHelper().getDao(SupervisorDetails.class).createOrUpdate(supervisorDetails);
                } catch (Exception e) {

                    Util.POST_EXCEPTION(e);

                    return false;
                }
            }
            System.out.println("FormDetails Inserted >>>");

            // ============================
            // INSERTED PAGES DATA INTO DB
            // ============================
            if (assessmentFormList.get(i).getPages() != null) {
                for (int pageCount = 0; pageCount < assessmentFormList.get(i)
                        .getPages().getFormPages().size(); pageCount++) {
                    Pages pages = new Pages();
                    Page page = assessmentForm.getPages().getFormPages()
                            .get(pageCount);

                    pages.setmAssessmentForm(assessmentForm);
                    pages.setPageNo(page.getPageNo());
                    pages.setPageName(page.getName());
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(Pages.class).createOrUpdate(pages);
                    } catch (Exception e) {

                        Util.POST_EXCEPTION(e);

                        return false;
                    }
                }
            } else {
                System.out.println("Pages Null..");
            }
            // The cast needs getFormAssets to return an ArrayList at runtime, not just any List.
            ArrayList<AssetItem> assetItems = (ArrayList<AssetItem>) assessmentFormList
                    .get(i).getFormAsset().getFormAssets();

            System.out.println(assetItems.get(0).getAssetQuestions().size() + " Assets Size " + assetItems.size());
            for (int j = 0; j < assetItems.size(); j++) {
                AssetItem assetItem = assetItems.get(j);
                // Links the asset item to its form, starts its asset count at zero and stores its
                // question count; for example, an asset with 4 questions gets quesCount 4.
                assetItem.setAssessmentForm(assessmentForm);
                assetItem.setAssetId(assetItems.get(j).getAssetId());
                assetItem.setFormID(assetItems.get(j).getFormID());
                assetItem.setIsMandatory(assetItems.get(j).getIsMandatory());
                assetItem.setAsssetName(assetItems.get(j).getAsssetName());
                assetItem.setAssetQuestions(assetItems.get(j)
                        .getAssetQuestions());
                assetItem.setAssetCount(0);

                ArrayList<AssetItemQuestion> questionList = (ArrayList<AssetItemQuestion>) assetItems
                        .get(j).getAssetQuestions();
                assetItem.setQuesCount(questionList.size());
                try {
                    // The asset item is saved before its questions, so the getId read for each
                    // question below reflects the stored row.
                    DatabaseManager.getInstance().getHelper().getDao(AssetItem.class).createOrUpdate(assetItem);
                } catch (Exception e) {

                    Util.POST_EXCEPTION(e);

                    return false;
                }
                for (int k = 0; k < questionList.size(); k++) {
                    AssetItemQuestion assetItemQuestion = questionList.get(k);

                    // Each question is linked to its asset item both as an object and as the
                    // item's id in text form; for example, id 17 becomes "17".
                    assetItemQuestion.setAssetItem(assetItems.get(j));
                    assetItemQuestion.setAssetId("" + assetItems.get(j).getId());
                    assetItemQuestion.setQuestionID(questionList.get(k)
                            .getQuestionID());
                    assetItemQuestion.setQuesTitle(questionList.get(k)
                            .getQuesTitle());
                    assetItemQuestion.setQuesType(questionList.get(k)
                            .getQuesType());

                    try {
                        DatabaseManager.getInstance().getHelper().getDao(AssetItemQuestion.class).createOrUpdate(
                                assetItemQuestion);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);

                        return false;
                    }

                    // ADDING
                    // OPTIONS
                    // IN
                    // DB
                    System.out.println("Options Sizee "
                            + assetItemQuestion.getAssetOptions());
                    ArrayList<Option> options = (ArrayList<Option>) assetItemQuestion
                            .getAssetOptions();
                    // A question whose options list is null is saved without options, and the loop
                    // moves to the next question.
                    if (options != null) {
                        for (int l = 0; l < options.size(); l++) {
                            Option option = options.get(l);
                            option.setOption(options.get(l).getOption());
                            option.setOptionId(options.get(l).getOptionId());

                            // Each option points back to the question saved just above, so
                            // questions must be stored before their options.
                            option.setAssetQuestion(assetItemQuestion);
                            try {
                                DatabaseManager.getInstance().getHelper().getDao(Option.class).createOrUpdate(option);
                            } catch (Exception e) {
                                Util.POST_EXCEPTION(e);

                                return false;
                            }
                        }

                    }
                }
            }
        }
        return true;
    }

    /**
     * Saves the master data other than forms: every location, then recommendations and work-order
     * types, which replace their tables' contents, then the optional equipment lists. A failed
     * location or equipment save returns false. The results of insertRecommendations and
     * insertWorkOrderTypes are not checked, so their failures do not change the return value.
     */
    boolean updateFormsData(ProgressListener progressListener, ArrayList<AssessmentForm> assessmentFormList,
                            LocationDetails locationDetails,
                            Recommendation recommendation, WorkOrderTypes workOrderTypes, EquipmentLocationMaster equipmentLocationMaster) {
        for (int locationCount = 0; locationCount < locationDetails.getLocationsList().size(); locationCount++) {

            // Progress is reported before each save, so 3 locations report 0, 1 and 2 out of 3 and
            // the count never reaches the total here.
            progressListener.reportProgress("Inserting Location Details",
                    locationCount , locationDetails.getLocationsList().size());
            Locations locations = locationDetails.getLocationsList().get(
                    locationCount);
            try {
                DatabaseManager.getInstance().getHelper().getDao(Locations.class).createOrUpdate(locations);
            } catch (Exception e) {

                Util.POST_EXCEPTION(e);
                return false;
            }
        }
        insertRecommendations(recommendation);

        insertWorkOrderTypes(workOrderTypes);
        // Equipment data is optional. Each of its four lists is saved only when both the wrapper
        // and its list are non-null, in the order location types, vehicle types, vehicles,
        // buildings.
        if(equipmentLocationMaster != null) {

            if (equipmentLocationMaster.getLocationTypes() != null && equipmentLocationMaster.getLocationTypes().getLocationsList() != null) {
                for (LocationType locationType : equipmentLocationMaster.getLocationTypes().getLocationsList()) {
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(LocationType.class).createOrUpdate(locationType);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }
                }
            }

            if (equipmentLocationMaster.getVehicleTypes() != null && equipmentLocationMaster.getVehicleTypes().getVehicleTypeList() != null) {
                for (VehicleType vehicleType : equipmentLocationMaster.getVehicleTypes().getVehicleTypeList()) {
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(VehicleType.class).createOrUpdate(vehicleType);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }
                }
            }

            if (equipmentLocationMaster.getVehicles() != null && equipmentLocationMaster.getVehicles().getVehicleList() != null) {
                for (Vehicle vehicle : equipmentLocationMaster.getVehicles().getVehicleList()) {
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(Vehicle.class).createOrUpdate(vehicle);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }
                }
            }

            if (equipmentLocationMaster.getBuildings() != null && equipmentLocationMaster.getBuildings().getBuildingList() != null) {
                for (Building building : equipmentLocationMaster.getBuildings().getBuildingList()) {
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(Building.class).createOrUpdate(building);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }
                }
            }
        }
        return  true;
    }
    /**
     * Builds a set-like map of the active forms, keyed "formId:version" with the version read as a
     * float; for example, FORM_ID "12" with FORM_VERSION 3 gives "12:3.0". Every value is 1, so
     * only the keys carry information. Rows with the same id and version collapse into one entry.
     */
    public Map<String, Integer> getAllFormVersionsFromDB() {
        Map<String, Integer> allFormsFetchedFromDB = new HashMap<String, Integer>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mainCursor = db
                .query("AssessmentForm", new String[] {
                                "FORM_ID",
                                "FORM_VERSION"}, "INACTIVE=?",
                        new String[] {"0"}, null, null, null, null);

        try {
            if (mainCursor.moveToFirst()) {
                do {
                    String key = "";

                    // A row with a null FORM_ID still adds an entry, under an empty key.
                    if (mainCursor.getString(0) != null) {
                        key = mainCursor.getString(0) + ":"
                                + mainCursor.getFloat(1);
                    }

                    allFormsFetchedFromDB.put(key, 1);
                } while (mainCursor.moveToNext());
            }

        } finally {
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        return allFormsFetchedFromDB;
    }

    /**
     * Returns the OrderId of the first OrderType row whose TYPE matches and whose OrderId is not
     * null, or an empty string when there is none; the finally block closes the cursor even on the
     * early return.
     */
    public String getWorkOrderID(final String ordertype) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mainCursor = db.query("OrderType", new String[]{
                "OrderId"}, "TYPE=?", new String[]{ordertype}, null, null, null, null);

        try {
            if (mainCursor.moveToFirst()) {
                do {

                    if (mainCursor.getString(0) != null) {

                        return mainCursor.getString(0);
                    }

                } while (mainCursor.moveToNext());
            }
        } finally {
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        return "";
    }

    /**
     * Reads only sessions whose STATUS is COMPLETED, mapping each column by name into a new
     * AssessmentSession. The list is empty when none match, and the cursor is closed even if
     * mapping throws.
     */
    public List<AssessmentSession> getSavedAssessmentsFromDB() {

        List<AssessmentSession> assessmentsSessions = new ArrayList<>();
        SQLiteDatabase sqldb = this.getReadableDatabase();

        Cursor cursor = sqldb.query("AssessmentSession",
                new String[] { "STATUS",
                        "FORM_ID",
                        "FORM_NAME",
                        "SUPERVISOR_NAME",
                        "SUPERVISOR_ID",
                        "START_TIME",
                        "OBJECT_PATH", "ID",
                        "LOCATION" },
                "STATUS=?",
                new String[] { "COMPLETED" }, null, null,
                null, null);

        try {
            Log.e("Cursor Row", "=" + cursor.getCount());
            // Both the getCount check and moveToFirst guard the empty case; either one alone would
            // skip the loop.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    do {
                        Log.e("running", "count");

                        AssessmentSession data = new AssessmentSession();

                        data.setAssessmentStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
                        data.setFormId(cursor.getInt(cursor.getColumnIndex("FORM_ID")));
                        data.setFormName(cursor.getString(cursor.getColumnIndex("FORM_NAME")));
                        data.setSupervisor_name(cursor.getString(cursor.getColumnIndex("SUPERVISOR_NAME")));
                        data.setSupervisor_id(cursor.getString(cursor.getColumnIndex("SUPERVISOR_ID")));
                        data.setStartTime(cursor.getString(cursor.getColumnIndex("START_TIME")));
                        data.setObject_path(cursor.getString(cursor.getColumnIndex("OBJECT_PATH")));
                        data.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                        data.setLocation(cursor.getString(cursor.getColumnIndex("LOCATION")));
                        assessmentsSessions.add(data);

                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }

        return assessmentsSessions;
    }

    /**
     * Queries forms whose INACTIVE is 0 through OrmLite. The query builder comes from the
     * DatabaseManager helper, while the query runs on this helper's cached DAO. On SQLException
     * the error is posted and an empty list is returned.
     */
    public List<AssessmentForm> getAllActiveForms() {
        List<AssessmentForm> assessmentForms = new ArrayList<>();
        try {

            QueryBuilder<AssessmentForm, Integer> queryBuilder = DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).queryBuilder();
            Where<AssessmentForm, Integer> where = queryBuilder.where();
            where.eq("INACTIVE", 0);
            PreparedQuery<AssessmentForm> preparedQuery = queryBuilder.prepare();
            assessmentForms.addAll(getGenericDao(AssessmentForm.class).query(preparedQuery));
        } catch (final SQLException e) {
            Util.POST_EXCEPTION(e);
        }
        return assessmentForms;
    }

    /**
     * Looks up the OPTION text for an OPTION_ID in the named table, which must have both columns.
     * The loop keeps overwriting, so the last non-null value among the matching rows wins, and
     * with no match the result is an empty string.
     */
    public String getOptValueByID(String tableName, String optionID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mainCursor = db.query(tableName, new String[] { "OPTION" },
                "OPTION_ID=?", new String[] { optionID }, null, null,
                null, null);

        String optionVal = "";
        try {
            if (mainCursor.moveToFirst()) {
                do {

                    if (mainCursor.getString(0) != null) {
                        optionVal = mainCursor.getString(0);
                    }

                } while (mainCursor.moveToNext());
            }
        } finally {
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        return optionVal;
    }

    /*
     * Returns the work orders from the DB,
     * filtered by work order type when one is given
     */
    public List<Orders> getWorkOrders( String  workOrderType) {
        try {

            QueryBuilder<Orders, Integer> queryBuilder = DatabaseManager.getInstance().getHelper().getGenericDao(Orders.class).queryBuilder();

            // A null or empty type leaves the query unfiltered, so every order is returned; on
            // SQLException the method returns null rather than an empty list, so callers must
            // check for null.
            if (workOrderType != null && workOrderType.length() > 0) {
                queryBuilder.where().eq("OrderType", workOrderType);
            }
            return queryBuilder.query();
        } catch (final SQLException e) {
            Util.POST_EXCEPTION(e);
        }
        return null;
    }


    /**
     * A session whose id is 0 has no row yet and goes through createOrUpdate; any other id is
     * updated in place, which changes no row when none has that id. Errors are posted, not
     * returned.
     */
    public void insertAssessmentintoDB(AssessmentSession assessmentSession) {


        try {
            if (assessmentSession.getId() == 0) {
                DatabaseManager.getInstance().getHelper().getDao(AssessmentSession.class).createOrUpdate(assessmentSession);
            } else {
                DatabaseManager.getInstance().getHelper().getDao(AssessmentSession.class).update(assessmentSession);
            }
        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
        }
    }

    /**
     * Writes all the session's fields back to its row by id; unlike insertAssessmentintoDB it
     * never creates a row, and errors are only posted.
     */
    public void updateAssessmentStatus(AssessmentSession assessmentSession) {

        try {
                DatabaseManager.getInstance().getHelper().getDao(AssessmentSession.class).update(assessmentSession);
        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
        }
    }

    public int getManageAssessmentsCount() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Counts COMPLETED sessions through count of FORM_ID, which in SQL skips rows whose
        // FORM_ID is NULL.
        String countQuery = "Select count("
                + "AssessmentSession"
                + "."
                + "FORM_ID"
                + ") AS count from "
                + "AssessmentSession"
                + " where "
                + "AssessmentSession"
                + "."
                + "STATUS"
                + " = '" + "COMPLETED" + "'";
		Cursor cursor = db.rawQuery(countQuery, null);
		int size = 0;
		// An aggregate query always returns one row, so size stays 0 only when no such session
		// exists.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {

				size = cursor.getInt(cursor.getColumnIndex("count"));
			}
		}
		cursor.close();
		return size;
	}

    /**
     * Loads the supervisor detail rows of one form by matching the foreign column
     * mAssessmentForm_id against the key passed as text. A row whose DETAIL_NAME is null still
     * adds a SupervisorDetails with default fields, so the list size equals the number of matching
     * rows.
     */
    public List<SupervisorDetails> getFormDetailsFromDB(String tableName,
                                                        String primaryKeyID) {

        List<SupervisorDetails> supervisorDetailslst = new ArrayList<SupervisorDetails>();

        SQLiteDatabase db = this.getReadableDatabase();
        System.out.println("TABLE-NAME >" + tableName + "<><<?>" + primaryKeyID);
        Cursor mainCursor = db.query(tableName, new String[]{"DETAIL_NAME", "DETAIL_TYPE", "DETAIL_ID", "AUTO_POPULATE",
                "DEFAULT_OPT"}, "mAssessmentForm_id=?",
                new String[]{primaryKeyID}, null, null, null, null);

        try {
            if (mainCursor.moveToFirst()) {
                do {

                    SupervisorDetails supervisorDetails = new SupervisorDetails();

                    if (mainCursor.getString(0) != null) {
                        supervisorDetails.setDetailName(mainCursor.getString(0));
                        supervisorDetails.setDetailType(mainCursor.getString(1));
                        supervisorDetails.setDetailId(mainCursor.getString(2));
                        supervisorDetails.setAutoPopulate(mainCursor.getString(3));
                        supervisorDetails.setDefaultOpt(mainCursor.getInt(4));
                    }

                    supervisorDetailslst.add(supervisorDetails);
                } while (mainCursor.moveToNext());
            }
        } finally {
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        return supervisorDetailslst;
    }

    public ArrayList<Locations> getAllLocations() {


		ArrayList<Locations> locationList = new ArrayList<Locations>();
		SQLiteDatabase db = this.getReadableDatabase();
		// Columns are read by position below, so this projection order must match the getters:
		// index 6 is LocationType, 7 is LocationSubtype and 8 is Location.
		Cursor mainCursor = db.query("Locations", new String[] {
				"_ID", "ADDRESS", "DESCRIPTION",
				"LOCATION_CODE", "LATITUDE",
				"LONGITUDE","LocationType",
                "LocationSubtype","Location"},
                null,
                null, null, null, null, null);


        try {
            if (mainCursor.moveToFirst()) {
                do {
                    Locations locations = new Locations();
                    locations.setId(mainCursor.getInt(0));
                    locations.setAddress(mainCursor.getString(1));
                    locations.setDescription(mainCursor.getString(2));
                    locations.setLocationCode(mainCursor.getString(3));
                    locations.setLatitude(mainCursor.getString(4));
                    locations.setLongitude(mainCursor.getString(5));
                    locations.setLocation(mainCursor.getString(8));
                    locations.setLocationType(mainCursor.getString(6));
                    locations.setLocationSubType(mainCursor.getString(7));

                    // Each location read from the database starts with its active flag set to
                    // false.
                    locations.setActive(false);
                    locationList.add(locations);

                } while (mainCursor.moveToNext());
            }
        } finally {
            if (mainCursor != null) {
                mainCursor.close();
            }
        }

        return locationList;
    }

    public ArrayList<Locations> getAllEquipmentCode(){

		ArrayList<Locations> locationList = new ArrayList<Locations>();

        // Keeps locations whose code is not used by any row with all three equipment fields blank,
        // where blank means '' or '0'. For example, a row with Location '0', LocationType '' and
        // LocationSubtype '0' is excluded, together with every row sharing its code. A row where
        // any of the three is NULL does not match the equality tests, so it stays in.
        String selectQuery = "select * from locations " +
                "where locations.LOCATION_CODE not in " +
                "(select locations.LOCATION_CODE from locations where " +
                "(locations.Location = '' OR locations.Location = '0') AND " +
                "(locations.LocationType = '' OR locations.LocationType = '0') AND " +
                "(locations.LocationSubtype = '' OR locations.LocationSubtype = '0'))";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {

                do {
                    Locations locations = new Locations();

                    // Columns are looked up by name here, so the column order of select * does not
                    // matter.
                    locations.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
                    locations.setAddress(cursor.getString(cursor.getColumnIndex("ADDRESS")));
                    locations.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
                    locations.setLocationCode(cursor.getString(cursor.getColumnIndex("LOCATION_CODE")));
                    locations.setLatitude(cursor.getString(cursor.getColumnIndex("LATITUDE")));
                    locations.setLongitude(cursor.getString(cursor.getColumnIndex("LONGITUDE")));

                    locations.setLocation(cursor.getString(cursor.getColumnIndex("Location")));
                    locations.setLocationType(cursor.getString(cursor.getColumnIndex("LocationType")));
                    locations.setLocationSubType(cursor.getString(cursor.getColumnIndex("LocationSubtype")));
                    locations.setActive(false);
                    locationList.add(locations);

                } while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
        }

        return locationList;
    }

    /**
     * Sets the three equipment fields on every Locations row with the given code and logs the
     * number of rows changed, where 0 means no row had that code. Errors are posted, not thrown.
     */
    public void updateLocation(String locationCode, String locationType, String locationSubType, String location) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("LocationType", locationType);
            values.put("LocationSubtype", locationSubType);
            values.put("Location", location);
            Log.e("isComplete",
                    String.valueOf(db.update("Locations", values, "LOCATION_CODE =?", new String[]{locationCode})));
        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
        }
    }

    /*
     * Get the active Assessment Form by form ID, or null when there is none
     */
    public AssessmentForm getAssessmentForm(String formId) {

        AssessmentForm assessmentForm = null;

        SQLiteDatabase db = this.getWritableDatabase();

        // Matches the form id with INACTIVE 0. If several active rows share the id, the loop
        // overwrites the same object, so the last row's type, title and row id are returned.
        Cursor cursor = db.query("AssessmentForm",
                new String[]{"FORM_ID",
                        "TYPE", "TITLE",
                        "ID"},
                "FORM_ID=? AND INACTIVE=?",
                new String[]{formId, "0"}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                assessmentForm = new AssessmentForm();
                do {
                    assessmentForm.setFormId(cursor.getString(0));
                    assessmentForm.setFormType(cursor.getString(1));
                    assessmentForm.setTitle(cursor.getString(2));
                    assessmentForm.setmId(cursor.getInt(3));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Util.POST_EXCEPTION(e);

        } finally {
            cursor.close();
        }
        return assessmentForm;
    }

    /**
     * Loads a form by primary key through OrmLite's queryForId, which returns null when no row has
     * that id; an SQLException is posted and also yields null.
     */
    public AssessmentForm getAssessmentForm(int id) {
        try {
            System.out.println("DB INSTANCE "+DatabaseManager.getInstance().getHelper().isOpen());
            return DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).queryForId(id);
        } catch (final SQLException e) {
            Util.POST_EXCEPTION(e);
        }
        return null;
    }

    /**
     * Deletes the database file by name through the context. On success the process is killed at
     * once, so no open connection keeps using the deleted file; on failure an IOException is
     * thrown and the app keeps running.
     */
    void deleteDb () throws IOException {

        boolean isDeleted = mContext.deleteDatabase(DATABASE_NAME);

        if (isDeleted) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            throw new IOException("Failed to delete database "+ DATABASE_NAME);
        }

    }

    /**
     * Deletes every row from a fixed list of tables by name while keeping the tables themselves.
     * LocationType, Vehicle, VehicleType and Building are not in the list, so their rows remain.
     */
    void deleteTableAndResetDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("AssessmentForm", null, null);
        db.delete("SupervisorDetails", null, null);
        db.delete("Locations", null, null);
        db.delete("AssetItem", null, null);
        db.delete("AssetItemQuestion", null, null);
        db.delete("Option", null, null);
        db.delete("AssessmentSession", null, null);
        db.delete("Recommendation", null, null);
        db.delete("Option", null, null);
        db.delete("Pages", null, null);
        db.delete("OrderType", null, null);
        db.delete("Orders", null, null);
    }

    /**
     * Empties each table in MODEL_CLASSES in array order through OrmLite. The first SQLException
     * is posted and stops the loop, leaving the later tables as they were.
     */
    void clearDbTables() {
        Log.e("DB CLEARED", "clearDbTables() DONEEEEEEE");
        ConnectionSource cs = this.getConnectionSource();
        try {
            for (Class<?> mClass : MODEL_CLASSES) {
                TableUtils.clearTable(cs, mClass);
            }
        } catch (SQLException e) {
            Util.POST_EXCEPTION(e);
        }
    }

     /**
      * Empties only the table of the given model class; the log line is the same as the one used
      * when all tables are cleared.
      */
     void clearDbTables(Class myClass) {
        Log.e("DB CLEARED", "clearDbTables() DONEEEEEEE");
        ConnectionSource cs = this.getConnectionSource();
        try {
            TableUtils.clearTable(cs, myClass);
        } catch (SQLException e) {
            Util.POST_EXCEPTION(e);
        }
    }

    /**
     * Full load with progress reporting. It saves every form, then each form's supervisor details,
     * pages, asset items, questions and options, then the locations, recommendations, work-order
     * types and equipment lists. This is the same sequence as updateFormsData for forms followed
     * by the other updateFormsData. It returns false at the first failed save, and earlier saves
     * are kept.
     */
    boolean insertFormsData(ProgressListener progressListener, final ArrayList<AssessmentForm> assessmentFormList,
                                   LocationDetails locationDetails,
                                   final Recommendation recommendation, final WorkOrderTypes workOrderTypes, final EquipmentLocationMaster equipmentLocationMaster) {

        for (int i = 0; i < assessmentFormList.size(); i++) {
            try {
                // Each stage reports with its own message and total, so the progress restarts for
                // every list; for example, a form with 5 pages reports pages 0 to 4 of 5.
                progressListener.reportProgress("Inserting Assessment Form",
                        i, assessmentFormList.size());
                DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).createOrUpdate(assessmentFormList.get(i));
            } catch (final Exception e) {

                Util.POST_EXCEPTION(e);

                return false;
            }
        }

        // The second pass starts only after every form row is stored, so each child saved below
        // refers to an existing form.
        for (int i = 0; i < assessmentFormList.size(); i++) {

            AssessmentForm assessmentForm = assessmentFormList.get(i);

            Log.e("FormType ", "" + assessmentForm.getFormType());

            // SUPERVISOR DETAILS INSERTED

            for (int j = 0; j < assessmentForm.getSupervisorDetails().getDetailFields().size(); j++) {
                progressListener.reportProgress(
                        "Inserting Supervisor Details", j, assessmentForm.getSupervisorDetails().getDetailFields().size());
                SupervisorDetails supervisorDetails = new SupervisorDetails();
                Field field = assessmentForm.getSupervisorDetails().getDetailFields().get(j);

                supervisorDetails.setmAssessmentForm(assessmentForm);
                supervisorDetails.setDetailName(field.getLabel());
                supervisorDetails.setDetailType(field.getInput());
                supervisorDetails.setDetailId(field.getType());
                supervisorDetails.setAutoPopulate(field.getAutoPopulate());
                supervisorDetails.setDefaultOpt(field.getDefaultOpt());
                try {
                    DatabaseManager.getInstance().getHelper().getDao(SupervisorDetails.class).createOrUpdate(supervisorDetails);
                } catch (Exception e) {

                    Util.POST_EXCEPTION(e);

                    return false;
                }


            }
            System.out.println("SupervisorDetails Inserted >>>");

            // ============================
            // INSERTED PAGES DATA INTO DB
            // ============================
            if (assessmentFormList.get(i).getPages() != null) {

                // Pages are skipped, apart from a log line, when a form has none.
                for (int pageCount = 0; pageCount < assessmentFormList.get(i)
                        .getPages().getFormPages().size(); pageCount++) {
                    progressListener.reportProgress(
                            "Inserting Pages Details",
                            pageCount,
                            assessmentFormList.get(i).getPages().getFormPages()
                                    .size());
                    Pages pages = new Pages();
                    Page page = assessmentForm.getPages().getFormPages()
                            .get(pageCount);

                    pages.setmAssessmentForm(assessmentForm);
                    pages.setPageNo(page.getPageNo());
                    pages.setPageName(page.getName());
                    try {
                        DatabaseManager.getInstance().getHelper().getDao(Pages.class).createOrUpdate(pages);
                    } catch (Exception e) {

                        Util.POST_EXCEPTION(e);

                        return false;
                    }
                }

            } else {
                System.out.println("Pages Null..");
            }

            ArrayList<AssetItem> assetItems = (ArrayList<AssetItem>) assessmentFormList
                    .get(i).getFormAsset().getFormAssets();

            System.out.println(assetItems.get(0).getAssetQuestions().size() + " Assets Size " + assetItems.size());

            for (int j = 0; j < assetItems.size(); j++) {

                progressListener.reportProgress("Inserting Assets Details", j,
                        assetItems.size());

                AssetItem assetItem = assetItems.get(j);
                assetItem.setAssessmentForm(assessmentForm);
                assetItem.setAssetId(assetItems.get(j).getAssetId());
                assetItem.setFormID(assetItems.get(j).getFormID());
                assetItem.setIsMandatory(assetItems.get(j).getIsMandatory());
                assetItem.setAsssetName(assetItems.get(j).getAsssetName());
                assetItem.setAssetQuestions(assetItems.get(j)
                        .getAssetQuestions());
                assetItem.setAssetCount(0);

                ArrayList<AssetItemQuestion> questionList = (ArrayList<AssetItemQuestion>) assetItems
                        .get(j).getAssetQuestions();
                // The question count is taken from the list before the save, so the stored
                // quesCount matches the questions saved after it.
                assetItem.setQuesCount(questionList.size());

                // The asset item is stored first so the getId read for its questions below
                // reflects the saved row.
                try {
                    DatabaseManager.getInstance().getHelper().getDao(AssetItem.class).createOrUpdate(assetItem);
                } catch (Exception e) {

                    Util.POST_EXCEPTION(e);

                    return false;
                }

                for (int k = 0; k < questionList.size(); k++) {
                    progressListener.reportProgress(
                            "Inserting Question Details", k,
                            questionList.size());

                    AssetItemQuestion assetItemQuestion = questionList.get(k);

                    assetItemQuestion.setAssetItem(assetItems.get(j));
                    assetItemQuestion.setAssetId("" + assetItems.get(j).getId());
                    assetItemQuestion.setQuestionID(questionList.get(k)
                            .getQuestionID());
                    assetItemQuestion.setQuesTitle(questionList.get(k)
                            .getQuesTitle());
                    assetItemQuestion.setQuesType(questionList.get(k)
                            .getQuesType());

                    try {
                        DatabaseManager.getInstance().getHelper().getDao(
                                AssetItemQuestion.class).createOrUpdate(
                                assetItemQuestion);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);

                        return false;
                    }

                    // ADDING
                    // OPTIONS
                    // IN DB
                    System.out.println("Options Sizee "
                            + assetItemQuestion.getAssetOptions());
                    ArrayList<Option> options = (ArrayList<Option>) assetItemQuestion
                            .getAssetOptions();
                    // Only questions with a non-null options list get option rows; each option is
                    // linked to the question saved just above.
                    if (options != null) {
                        for (int l = 0; l < options.size(); l++) {

                            progressListener.reportProgress(
                                    "Inserting Option Details", l,
                                    options.size());

                            Option option = options.get(l);
                            option.setOption(options.get(l).getOption());
                            option.setOptionId(options.get(l).getOptionId());
                            option.setAssetQuestion(assetItemQuestion);
                            try {
                                DatabaseManager.getInstance().getHelper().getDao(Option.class).createOrUpdate(option);
                            } catch (Exception e) {
                                Util.POST_EXCEPTION(e);

                                return false;
                            }
                        }

                    }
                }
            }
        }

        // Locations are saved after all forms, so a failed location returns false with every form
        // already stored.
        for (int locationCount = 0; locationCount < locationDetails.getLocationsList().size(); locationCount++) {

            progressListener.reportProgress("Inserting Location Details",
                    locationCount , locationDetails.getLocationsList().size());
            Locations locations = locationDetails.getLocationsList().get(
                    locationCount);
            try {
                DatabaseManager.getInstance().getHelper().getDao(Locations.class).createOrUpdate(locations);
            } catch (Exception e) {

                Util.POST_EXCEPTION(e);
                return false;
            }
        }

        // The return values of these two calls are not checked; both post their own errors.
        insertRecommendations(recommendation);

        insertWorkOrderTypes(workOrderTypes);

        // The four equipment lists are optional, and each is saved only when its wrapper and list
        // are both non-null.
        if(equipmentLocationMaster != null) {

			if (equipmentLocationMaster.getLocationTypes() != null
					&& equipmentLocationMaster.getLocationTypes()
							.getLocationsList() != null) {
				for (LocationType locationType : equipmentLocationMaster
						.getLocationTypes().getLocationsList()) {
					try {
						DatabaseManager.getInstance().getHelper()
								.getDao(LocationType.class)
								.createOrUpdate(locationType);
					} catch (Exception e) {
						Util.POST_EXCEPTION(e);
						return false;
					}
				}
			}

			if (equipmentLocationMaster.getVehicleTypes() != null
					&& equipmentLocationMaster.getVehicleTypes()
							.getVehicleTypeList() != null) {
				for (VehicleType vehicleType : equipmentLocationMaster
						.getVehicleTypes().getVehicleTypeList()) {
					try {
						DatabaseManager.getInstance()
								.getHelper()
								.getDao(VehicleType.class)
								.createOrUpdate(vehicleType);
					} catch (Exception e) {
						Util.POST_EXCEPTION(e);
						return false;
					}
				}
			}

			if (equipmentLocationMaster.getVehicles() != null
					&& equipmentLocationMaster.getVehicles().getVehicleList() != null) {
				for (Vehicle vehicle : equipmentLocationMaster.getVehicles()
						.getVehicleList()) {
					try {
						DatabaseManager.getInstance().getHelper()
								.getDao(Vehicle.class).createOrUpdate(vehicle);
					} catch (Exception e) {
						Util.POST_EXCEPTION(e);
						return false;
					}
				}
			}

			if (equipmentLocationMaster.getBuildings() != null
					&& equipmentLocationMaster.getBuildings().getBuildingList() != null) {
				for (Building building : equipmentLocationMaster.getBuildings()
						.getBuildingList()) {
					try {
						DatabaseManager.getInstance().getHelper()
								.getDao(Building.class).createOrUpdate(building);
					} catch (Exception e) {
						Util.POST_EXCEPTION(e);
						return false;
					}
				}
			}
        }
        return true;
    }

    /**
     * Replaces the Recommendation table with one row per tag: the table is dropped and recreated
     * first, then each Tag's group id, tag id, text and colour are saved. A null argument leaves
     * the table untouched, and a recommendation without tags leaves it empty. Returns false at the
     * first failed save and true otherwise, including the null case.
     */
    public boolean insertRecommendations(Recommendation recommendation){
        if(recommendation != null) {
            this.truncateTable(Recommendation.class);
            if(recommendation.getDetailTag() != null) {

                for (int i = 0; i < recommendation.getDetailTag().size(); i++) {

                    Recommendation tagRecommendation = new Recommendation();

                    Tag tag = recommendation.getDetailTag().get(i);
                    tagRecommendation.setGroupID(tag.getGroupId());
                    tagRecommendation.setTagID(tag.getTagid());
                    tagRecommendation.setText(tag.getText());
                    tagRecommendation.setColor(tag.getColor());

                    try {
                        DatabaseManager.getInstance().getHelper().getDao(Recommendation.class).createOrUpdate(tagRecommendation);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }
                }
            }
        }

        System.out.println("Recommendation Inserted >>>");
        return true;
    }

    /**
     * Replaces both order tables. They are dropped and recreated even when the argument is null,
     * so null leaves them empty. For each order type a new OrderType row is saved, then one new
     * Orders row for each of its orders, pointing to that saved row. Returns false at the first
     * failed save.
     */
    public boolean insertWorkOrderTypes(WorkOrderTypes workOrderTypes){

        // Orders is rebuilt before OrderType, the table its rows refer to through setOrderType.
        this.truncateTable(Orders.class);
        this.truncateTable(OrderType.class);

        if(workOrderTypes != null ) {
            if (workOrderTypes.getOrderType() != null) {

                for (int i = 0; i < workOrderTypes.getOrderType().size(); i++) {

                    OrderType orderType = new OrderType();

                    orderType.setOrderId(workOrderTypes.getOrderType().get(i).getOrderId());
                    orderType.setOrderTypeName(workOrderTypes.getOrderType().get(i).getOrderTypeName());
                    orderType.setType(workOrderTypes.getOrderType().get(i).getType());


                    try {
                        DatabaseManager.getInstance().getHelper().getDao(OrderType.class).createOrUpdate(orderType);
                    } catch (Exception e) {
                        Util.POST_EXCEPTION(e);
                        return false;
                    }

                    // Unlike the outer list, each order type's orders list has no null check, so
                    // every order type must carry a list, even if it is empty.
                    List<Orders> orders = workOrderTypes.getOrderType().get(i).getOrders();

                    for (int j = 0; j < orders.size(); j++) {

                        Orders order = new Orders();

                        order.setOrderId(orders.get(j).getOrderId());
                        order.setOrder(orders.get(j).getOrder());
                        order.setOrderCode(orders.get(j).getOrderCode());
                        order.setGroupId(orders.get(j).getGroupId());
                        order.setOrderType(orderType);

                        try {
                            DatabaseManager.getInstance().getHelper().getDao(Orders.class).createOrUpdate(order);
                        } catch (Exception e) {
                            Util.POST_EXCEPTION(e);
                            return false;
                        }
                    }
                }

                System.out.println("OrderTypes Inserted >>>");
            }
        } else {
            System.out.println("OrderTypes Nulll >>>");
        }

        return true;
    }

    /**
     * Empties a table by dropping and recreating it rather than deleting rows, so its generated
     * ids start over. The drop does not ignore errors: a missing table throws, the error is
     * posted, and createTable is skipped, so the table stays absent.
     */
    private void truncateTable(Class<?> mClass) {

        ConnectionSource cs = this.getConnectionSource();
        try {
            TableUtils.dropTable(cs, mClass, false);
            TableUtils.createTable(cs, mClass);
        } catch (SQLException e) {
            Util.POST_EXCEPTION(e);
        }

        Log.e("Table truncated ", mClass.getName());
    }

    /**
     * Marks every AssessmentForm row with each given FORM_ID as inactive by setting INACTIVE to 1.
     * A fresh UpdateBuilder is made for each id so conditions from earlier ids are not carried
     * over. A failure for one id is posted and the loop moves on to the next.
     */
    public void disableOldDBForms(List<String> formIdList) {
        for (int i = 0; i < formIdList.size(); i++) {
            final UpdateBuilder<AssessmentForm, Integer> updateBuilder = getGenericDao(AssessmentForm.class)
                    .updateBuilder();
            try {
                updateBuilder.updateColumnValue("INACTIVE", 1);
                updateBuilder.where().eq("FORM_ID",
                        formIdList.get(i));
                updateBuilder.update();
            } catch (final SQLException e) {
                Util.POST_EXCEPTION(e);
            }
        }
    }

    /**
     * Removes all inactive forms together with their dependants, children before parents. For each
     * form it deletes the pages and supervisor details, then for each asset item the options of
     * each question, then those questions, then the asset items. Finally all inactive forms go in
     * one delete. Any SQLException is posted and stops the work, leaving whatever was not yet
     * deleted.
     */
    public void deleteInActiveData() {
        List<AssessmentForm> assessmentForms  = new ArrayList<AssessmentForm>();
        QueryBuilder<AssessmentForm, Integer> queryBuilder = DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).queryBuilder();

        try {
            assessmentForms =  queryBuilder.where().eq("INACTIVE", 1).query();
            // With no inactive forms nothing is queried or deleted beyond the first lookup.
            if(assessmentForms.size()>0){
                for(int i=0;i<assessmentForms.size();i++){
                    List<Pages> pagesList = DatabaseManager.getInstance().getHelper().getGenericDao(Pages.class).queryBuilder()
                            .where().eq("mAssessmentForm_id", assessmentForms.get(i).getmId()).query();
                    if(pagesList != null && pagesList.size()>0){
                        getGenericDao(Pages.class).delete(pagesList);
                    }
                    Log.e("Pages","Removed");

                    List<SupervisorDetails> supervisorDetailsList = DatabaseManager.getInstance().getHelper().getGenericDao(SupervisorDetails.class).queryBuilder()
                            .where().eq("mAssessmentForm_id", assessmentForms.get(i).getmId()).query();
                    if(supervisorDetailsList != null && supervisorDetailsList.size()>0){
                        getGenericDao(SupervisorDetails.class).delete(supervisorDetailsList);
                    }
                    Log.e("SupervisorDetails","Removed");

                    List<AssetItem> assetItemList = DatabaseManager.getInstance().getHelper().getGenericDao(AssetItem.class).queryBuilder()
                            .where().eq("ASSESSMENT_FORM", assessmentForms.get(i).getmId()).query();
                    // These two builders are made once per form and reused in the loops below,
                    // with where() called on each pass to start the clause for the current asset
                    // item or question.
                    QueryBuilder<AssetItemQuestion, Integer> assetItemQuestionQueryBuilder = DatabaseManager.getInstance().getHelper().getGenericDao(AssetItemQuestion.class).queryBuilder();
                    QueryBuilder<Option, Integer> optionQueryBuilder = DatabaseManager.getInstance().getHelper().getGenericDao(Option.class).queryBuilder();

                    if(assetItemList != null && assetItemList.size()>0){
                        for(AssetItem assetItem : assetItemList) {
                            List<AssetItemQuestion> assetItemQuestionList = assetItemQuestionQueryBuilder.where().eq("ASSET_ITEM_ID",assetItem.getId() ).query();
                            if(assetItemQuestionList != null && assetItemQuestionList.size() > 0){
                                for(AssetItemQuestion assetItemQuestion : assetItemQuestionList){
                                    List<Option> optionList = optionQueryBuilder.where().eq("QUESTION_ID",assetItemQuestion.getId() ).query();
                                    if(optionList != null && optionList.size() > 0){
                                        getGenericDao(Option.class).delete(optionList);
                                    }
                                }

                                // Questions of an asset item are deleted only after their options,
                                // so no option is left pointing at a removed question.
                                getGenericDao(AssetItemQuestion.class).delete(assetItemQuestionList);
                            }
                        }

                        getGenericDao(AssetItem.class).delete(assetItemList);
                    }
                }
                // The forms themselves are deleted last, after every row that refers to them.
                getGenericDao(AssessmentForm.class).delete(assessmentForms);
            }
            Log.e("InActive Data","Removed");
        } catch (SQLException e) {
            Util.POST_EXCEPTION(e);
        }
    }
}

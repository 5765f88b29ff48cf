package pelnerel.busstop.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;

/**
 * This class save assessment/forms in a directory in the internal storage
 */
public class SaveAssessment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Saves an assessment/form as a serialized object
     * @param context Context of the activity calling the method
     * @param session assessment to save
     * @return path of the saved file, or an empty string
     */
    public static String saveData(Context context, AssessmentSession session, String xmlDataFile)
    {
        Log.d("File path", context.getFilesDir().toString());
        // Spaces anywhere are removed, not only at the ends, so "a b" and "ab" map to the same
        // file name.
        xmlDataFile = xmlDataFile.replace(" ", "").trim();
        File dataFile = null;
        try
        {
            // Because path begins with a slash, File(parent, child) still resolves it under the
            // files directory, giving filesDir/dataFiles/.
            File dataDir = new File(context.getFilesDir(), path);
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            Log.d("Saving id is", "="+xmlDataFile);
            Log.d("File path", dataDir.getAbsolutePath());

            // With no object path a name is built from the id, e.g. "12" becomes
            // filesDir/dataFiles/12.data; otherwise xmlDataFile is used directly as a full path.
            if (session.getObject_path() == null) {
                dataFile = new File(context.getFilesDir(), path + xmlDataFile + ".data");
            }
            else
            {
                dataFile = new File(xmlDataFile);
            }
            // An existing file is deleted and then re-created, so the saved object always replaces
            // any earlier content.
            if (!dataFile.exists())
                dataFile.createNewFile();
            else
                deleteObject(dataFile.getAbsolutePath());
            dataFile.createNewFile();
            try (ObjectOutput objectOutput = new ObjectOutputStream(new FileOutputStream (dataFile))) {
                objectOutput.writeObject(session);
            }
            Log.e("value saved", path + xmlDataFile + ".datasucessfully");
        }
        catch(Exception e)
        {
            Util.POST_EXCEPTION(e);
        }
        // On failure the path may still be returned if the File was built before the exception, so
        // a non-empty result does not prove the write succeeded.
        return dataFile!=null?dataFile.getPath():"";
    }
    private static void deleteObject(String deletePath)
    {
        try
        {
            File file =new File(deletePath);
            if (file.exists())
                file.delete();
        }
        catch (Exception e) {
            Util.POST_EXCEPTION(e);
        }
    }

    /**
     * Used both as a directory name and as a prefix when building file names, so it must keep its
     * leading and trailing slashes.
     */
    private static String path = "/dataFiles/";

    /**
     * Retrieves saved forms
     * @param context Context of the calling activity
     * @param dataFilePath path of the saved form
     * @return the loaded assessment, or null
     */
    public static AssessmentSession loadData(Context context, String dataFilePath) {
        Log.e("Load data path",dataFilePath);
        AssessmentSession session = null;
        ObjectInputStream in=null;
        try {
            File dataFile = new File(dataFilePath);
            // A missing file is not an error: in stays null and the method returns null without
            // reporting anything.
            if (dataFile.exists()) {
                in = new ObjectInputStream(new FileInputStream(dataFile));
                session = (AssessmentSession) in.readObject();
            }
            if (in==null)return session;
        }
        catch (Exception e)
        {
            Util.POST_EXCEPTION(e);
            // Any read or cast failure, including a class version mismatch after AssessmentSession
            // changes, ends up here and yields null, after the opened stream is closed below.
        }
        try
        {
            if (in != null) in.close();
        }
        catch (Exception e)
        {
            Util.POST_EXCEPTION(e);

        }
        return session;
    }

}

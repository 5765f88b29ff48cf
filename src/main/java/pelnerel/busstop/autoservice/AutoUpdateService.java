/*
 * Runs one refresh pass as a foreground service. It checks the server for a newer app build,
 * compares form versions with the local database, downloads changed forms, refreshes the selected
 * group's data, and may download and verify a new APK. Each step is an AsyncTask started from the
 * previous task's onPostExecute on the main thread, in this order: AppUpdateCheckTask,
 * FormVersionCheckTask, FormDownloadTask (only when versions differ), GroupDataTask, then
 * AppDownloadTask (only when an update exists and the installer is not one of the listed ones).
 * The tasks share the service fields: errorLog collects failure lines, notificationBuilder is
 * replaced at each stage to drive progress notification 5330205, and the flags, disabledForms and
 * downloadedFile carry results forward. Every path ends in showUpdateResult or onUpdateFailed,
 * which post a summary notification and stop the service.
 */
package pelnerel.busstop.autoservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.busstop.manage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.ksoap2.serialization.PropertyInfo;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pelnerel.busstop.MainActivity;
import pelnerel.busstop.NetworkHelper;
import pelnerel.busstop.ProgressListener;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.FormData;
import pelnerel.busstop.autoservice.notification.NotificationHelper2;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.Parser;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

/**
 * A started service only; onBind returns null. All state below belongs to one pass, which ends
 * with stopSelf.
 */
public class AutoUpdateService extends Service {
    /**
     * Set in onCreate. Each stage posts id 5330205 for progress, 40 for the final summary and 1368
     * for the install prompt.
     */
    NotificationManager notificationManager;
    /**
     * Replaced by each task's onPreExecute (or onPostExecute), so later notify calls on 5330205
     * show whichever stage built it last.
     */
    NotificationCompat.Builder notificationBuilder;
    private SharedPreferences prefs;

    /**
     * Appended from background threads by the tasks. Its final text goes to showUpdateResult,
     * where an empty log means success.
     */
    StringBuilder errorLog = new StringBuilder();

    /**
     * Bound to the main looper, so the result notifications and the delayed progress refreshes run
     * on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by AppDownloadTask after a successful download and signature check. When non-null,
     * showUpdateResult posts the install notification.
     */
    File downloadedFile;

    /**
     * Result of AppUpdateCheckTask. GroupDataTask reads it to decide whether AppDownloadTask runs.
     */
    private boolean appUpdateAvailable = false;
    private Integer groupId;
    private boolean userLoggedIn;
    /**
     * True when any form version differed between server and database. It only changes the wording
     * of the success summary.
     */
    private boolean formsUpdated;
    /**
     * Static so callers can ask whether a pass is in progress without a reference to the service.
     * It is set true in onCreate and onStartCommand, and false in notifyUpdateFinished and
     * onDestroy.
     */
    private static boolean running;
    /**
     * Form ids taken from local version entries whose stored value is 1. It is assigned in
     * FormVersionCheckTask before FormDownloadTask is started, so it is non-null whenever
     * FormDownloadTask reads it.
     */
    private List<String> disabledForms;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        AutoUpdateService.running = running;
    }

    /**
     * Posts at the front of the main queue. It first shows an install prompt if an APK was
     * downloaded, then shows the summary 3000 ms later and stops the service.
     */
    public void showUpdateResult(final String errorMessage) {
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (downloadedFile != null) {
                    // The activity receives the APK path in the extra KEY_DOWNLOADED_PATH. The
                    // pending intent is one-shot, so the prompt can be used only once.
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notificationIntent.putExtra("KEY_DOWNLOADED_PATH", downloadedFile.getAbsolutePath());
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                            23, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder installBuilder = NotificationHelper2.buildChannel1Notification("App Download", "File Completed", "" ,getApplicationContext(), notificationManager);
                    installBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    installBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                    installBuilder.setContentIntent(pendingIntent);
                    installBuilder.setContentTitle("Manage Asset App update available");
                    installBuilder.setContentText("Please click on to install the application.");
                    installBuilder.setProgress(0, 0, false);
                    installBuilder.setOngoing(true);
                    installBuilder.setAutoCancel(true);
                    installBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                    installBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    notificationManager.notify(1368, installBuilder.build());
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCompat.Builder builder;
                        // An empty log means no stage failed. Success records the current time in
                        // KEY_LAST_UPDATE_TIME; a failure writes 0 instead.
                        if (errorMessage.length() == 0) {
                            StringBuilder sb = new StringBuilder();
                            if (formsUpdated) {
                                sb.append("Forms are updated.");
                            } else {
                                sb.append("No Form update is available.");
                            }
                            if (downloadedFile != null) {
                                sb.append("App update is available.");
                            } else {
                                sb.append("No App update is available.");
                            }
                            prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
                            builder = NotificationHelper2.buildChannel1Notification(getString(R.string.FormUpdate), sb.toString(), "", getApplicationContext(), notificationManager);
                            builder.setSmallIcon(R.drawable.notify_tick);
                        } else {
                            prefs.edit().putLong("KEY_LAST_UPDATE_TIME", 0L).apply();
                            builder = NotificationHelper2.buildChannel1Notification(getString(R.string.FormUpdate), "Error :" + errorMessage, "", getApplicationContext(), notificationManager);
                            builder.setSmallIcon(android.R.drawable.stat_notify_error);
                        }
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        // On success errorMessage is empty, so the expanded text is blank and the
                        // short sb text is what shows.
                        bigTextStyle.bigText(errorMessage);
                        builder.setStyle(bigTextStyle);
                        builder.setOngoing(false);
                        notificationManager.notify(40, builder.build());
                        // Removes the foreground progress notification. The summary (id 40) stays,
                        // because it uses a different id.
                        stopForeground(true);
                        stopSelf();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Used for failures before any task starts (no group or no network) and when onStartCommand
     * throws. It signals completion first so listeners see the pass end before the service stops.
     */
    public void onUpdateFailed(String message) {
        notifyUpdateFinished();
        NotificationCompat.Builder builder = NotificationHelper2.buildChannel1Notification(getString(R.string.app_name), "Download Failed", "Failed", getApplicationContext(), notificationManager);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setOngoing(false);
        notificationBuilder = builder;
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        notificationManager.notify(40, notificationBuilder.build());
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears the running flag and sends ACTION_UPDATE_COMPLETED as a local broadcast, so only
     * receivers in this process hear it.
     */
    void notifyUpdateFinished() {
        setRunning(false);
        Intent intent = new Intent(UpdateScheduler.ACTION_UPDATE_COMPLETED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        setRunning(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing GroupId reads as 0. onStartCommand treats 0 as "no group selected" and fails
        // the pass.
        groupId = prefs.getInt("GroupId", 0);
        userLoggedIn = prefs.getBoolean(getString(R.string.UserLoggedin), false);
        // This first builder is what startForeground shows. The tasks later swap in builders from
        // the helper.
        notificationBuilder = NotificationHelper2.buildChannel1Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Promotes the service with the same id the tasks use for progress, so their notify
            // calls update this foreground notification.
            startForeground(5330205, notificationBuilder.build());
            setRunning(true);
            Intent startIntent = new Intent(UpdateScheduler.ACTION_START_UPDATE);
            // Tells local listeners a pass has started; notifyUpdateFinished sends the matching
            // completion broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);
            if (NetworkHelper.isConnected(getApplicationContext())) {
                if (groupId != null && groupId > 0) {
                    // Uses the thread pool. The later tasks call execute(), which runs them on the
                    // default serial executor.
                    new AppUpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    onUpdateFailed("please select the group first to execute the service.");
                }
            } else {
                onUpdateFailed("please check your network settings.");
            }
        } catch (Exception ex) {
            Util.POST_EXCEPTION(ex);
            onUpdateFailed(ex.getMessage());
        }
        // START_STICKY asks the system to recreate the service if it is killed while the pass is
        // running.
        return START_STICKY;
    }

    /**
     * Returns true only when the installer package name is non-null and is one of the two listed
     * names. An unknown or sideloaded installer gives false, which lets the APK download run.
     */
    boolean isInstalledFromStore(Context c) {
        ArrayList<String> installer = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installerPackageName = c.getPackageManager().getInstallerPackageName(getPackageName());
        return installerPackageName != null && installer.contains(installerPackageName);
    }

    /**
     * Fetches the server's form versions and works out which forms to download and which local
     * ones to disable.
     */
    class FormVersionCheckTask extends AsyncTask<String, Integer, List<String>> {
        Map<String, Integer> formVersions;

        /**
         * Both arguments are ignored; the task reads GroupId from prefs itself.
         */
        private FormVersionCheckTask(boolean userLoggedIn, String groupId) {

        }

        @Override
        protected List<String> doInBackground(String... strings) {
            List<String> responseVersions = new ArrayList<>();
            try {
                List<PropertyInfo> pList = new ArrayList<>();
                PropertyInfo p = new PropertyInfo();
                p.setName("GroupId");
                p.setValue(prefs.getInt("GroupId", 0));
                pList.add(p);
                SoapHandler shandler = new SoapHandler(getApplicationContext());
                // SOAP call GetAllFormVersions with the group id. The response is parsed as XML
                // straight after.
                String response = shandler.callSoapMethod("http://tempuri.org/GetAllFormVersions", "GetAllFormVersions", pList);
                System.out.println(response);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(response));
                Document doc = db.parse(is);
                // Only the first FormVerData element is read. Each of its child nodes becomes one
                // "attr1:attr0" entry, with attributes taken by position.
                NodeList list = doc.getElementsByTagName("FormVerData");
                if (list != null && list.getLength() > 0) {
                    for (int i = 0; i < list.item(0).getChildNodes().getLength(); i++) {
                        // The second attribute goes before the colon and the first is passed
                        // through Float.valueOf, so a value of "2" is stored as "2.0". A child
                        // without two attributes throws, and the whole check returns null.
                        responseVersions.add(list.item(0).getChildNodes().item(i).getAttributes().item(1).getNodeValue() + ":" + Float.valueOf(list.item(0).getChildNodes().item(i).getAttributes().item(0).getNodeValue()));
                    }
                }
            } catch (Exception ex) {
                // Returning null sends onPostExecute straight to GroupDataTask without downloading
                // forms.
                errorLog.append("\n-Fetching all form update  stopped.");
                Util.POST_EXCEPTION(ex);
                return null;
            }
            return responseVersions;
        }

        @Override
        protected void onPostExecute(List<String> responseVersions) {
            super.onPostExecute(responseVersions);
            if (responseVersions == null) {
                // Without the server's versions no form can be told outdated; the group data still follows.
                new GroupDataTask().execute(prefs.getInt("GroupId", 0));
                return;
            }
            // Keys are expected in the same "id:version" form as the server list. Entries found on
            // both sides cancel out below.
            formVersions = DatabaseManager.getInstance().getHelper().getAllFormVersionsFromDB();
            // Afterwards the map holds local-only entries with their stored values, plus
            // server-only entries with value 0. For example, local {"7:1.0"=1} and server
            // ["7:2.0","9:1.0"] give {"7:1.0"=1, "7:2.0"=0, "9:1.0"=0}.
            for (String fs : responseVersions) {
                if (formVersions.containsKey(fs)) {
                    formVersions.remove(fs);
                } else {
                    formVersions.put(fs, 0);
                }
            }
            if (formVersions.size() > 0) {
                formsUpdated = true;
                disabledForms = getUpdatedFormKeys(formVersions);
                System.out.println("Disable Form>>" + disabledForms.size());
                // Continuing that example, disabledForms is ["7"] and the download list is "7,9".
                new FormDownloadTask().execute(buildDownloadList(formVersions));
            } else {
                formsUpdated = false;
                System.out.println("No forms update available.");
                new GroupDataTask().execute(prefs.getInt("GroupId", 0));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationBuilder = NotificationHelper2.buildChannel2Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentTitle("Check  Forms update");
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
        }

        /**
         * Collects the id part (text before the first colon) of every entry whose value is 1,
         * meaning local entries not matched by the server.
         */
        private List<String> getUpdatedFormKeys(Map<String, Integer> formVersions) {
            List<String> updatedKeys = new ArrayList<>();
            for (String key : formVersions.keySet()) {
                if (formVersions.get(key) == 1) {
                    updatedKeys.add(key.split(":")[0]);
                }
            }
            System.out.println("updated Keyss " + updatedKeys.size());
            return updatedKeys;
        }

        /**
         * Joins the ids of the value-0 (server-only) entries with commas and no spaces. With no
         * such entries it returns an empty string, which FormDownloadTask handles separately.
         */
        private String buildDownloadList(Map<String, Integer> formsStatus) {
            StringBuilder key_buffer = new StringBuilder();
            List<String> newKeys = new ArrayList<>();

            for (String key : formsStatus.keySet()) {
                if (formsStatus.get(key) == 0) {
                    newKeys.add(key.split(":")[0]);
                    System.out.println("SPLITTED 0 index " + key.split(":")[0]);
                }
            }
            System.out.println("Keyss " + newKeys.size());
            for (int i = 0; i < newKeys.size(); i++) {
                if (i > 0) {
                    key_buffer.append("," + newKeys.get(i));
                } else {
                    key_buffer.append(newKeys.get(i));
                }
            }
            return key_buffer.toString();
        }
    }

    /**
     * Compares the version code published next to the APK with the installed versionCode.
     */
    class AppUpdateCheckTask extends AsyncTask<Void, Integer, Boolean> {
        private Exception error = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            AndroidHttpClient client = AndroidHttpClient.newInstance("AssessmentAndroid");
            try {
                String websiteurl = prefs.getString("WebSiteURL", "");
                // keep only the site folder part of the configured website URL
                if (websiteurl.trim().length() != 0) {
                    if (websiteurl.contains("appfiles2")) {
                        websiteurl = websiteurl.toLowerCase(Locale.ENGLISH)
                                .substring(38, websiteurl.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
                    } else {
                        websiteurl = websiteurl.toLowerCase(Locale.ENGLISH)
                                .substring(37, websiteurl.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
                    }
                }
                // A blank WebSiteURL leaves the segment empty, so the path becomes AppFilesURL +
                // "/BusStop/Versioncheck.version".
                HttpResponse response = client.execute(new HttpGet(prefs.getString("AppFilesURL", "http://appfiles.example/") +
                        websiteurl + "/BusStop/Versioncheck.version"));
                StatusLine status = response.getStatusLine();
                // A non-200 status returns false without setting error, so no failure line is
                // logged.
                if (status.getStatusCode() != 200)
                    return false;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String result = EntityUtils.toString(entity);
                    // The body is split on ';' and each part on ':'. For example,
                    // "code:12;name:1.2" gives serverCode 12 and serverString "1.2".
                    int serverCode = Integer.valueOf(result.split(";")[0].split(":")[1]);
                    String serverString = result.split(";")[1].split(":")[1];
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // Only a strictly higher server code counts as an update; an equal or lower
                    // code returns false.
                    if (serverCode > versionCode) {
                        return true;
                    }
                }
            } catch (IOException e) {
                Util.POST_EXCEPTION(e);
                error = e;
            } catch (Exception ex) {
                // Other exceptions, such as a malformed body or a bad substring, are recorded but
                // not posted.
                error = ex;
            } finally {
                // The client is closed on every path, including the early return for a non-200
                // status.
                client.close();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updateAvailable) {
            if (error != null) {
                errorLog.append("-Getting issue while check app update.");
            }
            // doInBackground only returns true or false, so the unboxing here does not meet null.
            appUpdateAvailable = updateAvailable;
            // The form check always runs next, whether or not the app check succeeded.
            new FormVersionCheckTask(userLoggedIn, "").execute();
        }

        @Override
        protected void onPreExecute() {
            notificationBuilder.setContentTitle("Check App Update");
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
        }
    }

    /**
     * Downloads the APK and accepts it only if its package name and signing certificates match the
     * running app.
     */
    class AppDownloadTask extends AsyncTask<Void, Integer, File> {
        private Exception error = null;

        @Override
        protected File doInBackground(Void... params) {
            try {
                String websiteurl = prefs.getString("WebSiteURL", "");
                // keep only the site folder part of the configured website URL
                if (websiteurl.trim().length() != 0) {
                    if (websiteurl.contains("appfiles2")) {
                        websiteurl = websiteurl.toLowerCase(Locale.ENGLISH)
                                .substring(38, websiteurl.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
                    } else {
                        websiteurl = websiteurl.toLowerCase(Locale.ENGLISH)
                                .substring(37, websiteurl.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
                    }
                }
                // Uses the same URL trimming as AppUpdateCheckTask and the same folder, but
                // fetches ManageAssets.apk.
                URL url = new URL(prefs.getString("AppFilesURL", "http://appfiles.example/") + websiteurl + "/BusStop/ManageAssets.apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(5000);
                c.connect();

                // Writes to a fixed name in external storage, so each download overwrites the
                // previous file.
                File file = new File(Environment.getExternalStorageDirectory(), "ManageAssets" + ".apk");
                try (FileOutputStream fo = new FileOutputStream(file); InputStream is = c.getInputStream()) {
                    int lengthOfFile = c.getContentLength();
                    byte[] buffer = new byte[1024];
                    //read bytes (and store them) until there is nothing more to read
                    int len = 0, total = 0;
                    while ((len = is.read(buffer)) > 0) {
                        fo.write(buffer, 0, len);
                        total += len;
                        // Percent of the Content-Length received so far. For example, with 2048
                        // bytes expected, the first 1024-byte read reports 50.
                        int progress = (int) ((total / (float) lengthOfFile) * 100);
                        publishProgress(progress);
                    }
                } finally {
                    c.disconnect();
                }
                // A file that fails the check is deleted and turned into an IOException. That
                // exception is caught below, so the task returns null and the failure is logged.
                if (!matchesInstalledPackage(file)) {
                    file.delete();
                    throw new IOException("Downloaded package does not match the installed application.");
                }
                return file;
            } catch (MalformedURLException e) {
                Util.POST_EXCEPTION(e);
                error = e;
            } catch (Exception ex) {
                Util.POST_EXCEPTION(ex);
                error = ex;
            }
            return null;
        }

        /**
         * Fails if the archive cannot be read, has no signatures, or declares a different package.
         * Otherwise it compares the two signature arrays as sets, so order and duplicates do not
         * matter. An empty installed set also fails.
         */
        private boolean matchesInstalledPackage(File apk) throws PackageManager.NameNotFoundException {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return installed != null && installed.length > 0
                    && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        }

        @Override
        protected void onPostExecute(File file) {
            // A fresh builder is made here because the one from onPreExecute is still showing
            // progress.
            notificationBuilder = NotificationHelper2.buildChannel1Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
            if (error != null) {
                errorLog.append("\n-Downloading the latest app stopped.");
            }
            if (file != null) {
                downloadedFile = file;
                notificationBuilder.setContentTitle("App Download completed");
                notificationBuilder.setContentText("Latest app downloading has been completed.");
                notificationManager.notify(5330205, notificationBuilder.build());
            } else {
                notificationBuilder.setContentTitle("App Download Failed");
                notificationBuilder.setContentText("Latest app downloading has been failed.");
                notificationManager.notify(5330205, notificationBuilder.build());
            }
            // The progress notification is cancelled right after the status update, so the outcome
            // shows up in the summary and install prompt from showUpdateResult.
            notifyUpdateFinished();
            notificationManager.cancel(5330205);
            showUpdateResult(errorLog.toString());
        }

        @Override
        protected void onPreExecute() {
            notificationBuilder = NotificationHelper2.buildChannel2Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
            notificationBuilder.setContentTitle("Downloading latest App");
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            // Starts indeterminate; the first onProgressUpdate switches it to a 0–100 bar.
            notificationBuilder.setProgress(100, 0, true);
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            notificationBuilder.setProgress(100, progress[0], false);
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
        }
    }

    /**
     * Downloads the forms named in the comma-separated id list, disables the outdated local forms,
     * and stores the new ones.
     */
    class FormDownloadTask extends AsyncTask<String, Integer, List<AssessmentForm>> {
        Exception error;
        FormData formData;
        String soapResponse;

        @Override
        protected List<AssessmentForm> doInBackground(String... strings) {
            try {
                // The whole comma list goes to GetFormDataById as one formId value.
                if (!strings[0].isEmpty()) {
                    List<PropertyInfo> pList = new ArrayList<>();
                    PropertyInfo p = new PropertyInfo();
                    p.setName("formId");
                    p.setValue(strings[0]);
                    pList.add(p);
                    SoapHandler shandler = new SoapHandler(getApplicationContext());
                    soapResponse = shandler.callSoapMethod("http://tempuri.org/GetFormDataById", "GetFormDataById", pList);
                    Persister persister = new Persister();
                    StringReader xr = new StringReader(soapResponse);
                    formData = new FormData();
                    // Simple XML's non-strict read skips response elements that FormData does not
                    // map.
                    formData = persister.read(FormData.class, xr, false);
                    if (formData.getAssessmentForms() != null) {
                        // Old forms are disabled before UpdateDbForms stores the replacements.
                        if (!disabledForms.isEmpty()) {
                            DatabaseManager.getInstance().getHelper().disableOldDBForms(disabledForms);
                        }
                        new Parser(getApplicationContext()).UpdateDbForms(formData);
                        Log.e("FormsSize >> ", formData.getAssessmentForms().size() + "");
                        return formData.getAssessmentForms();
                    }
                } else {
                    // With nothing new to download, local-only forms are still disabled, but only
                    // when the device reports being online and connected.
                    if (NetworkHelper.isOnline(getApplicationContext()) && NetworkHelper.isConnected(getApplicationContext()))
                        if (!disabledForms.isEmpty()){
                            DatabaseManager.getInstance().getHelper().disableOldDBForms(disabledForms);
                             }
                }
            } catch (Exception ex) {
                Util.POST_EXCEPTION(ex);
                error = ex;
                // The task still returns null, and onPostExecute shows "No form updates" instead
                // of success.
                errorLog.append("\n-Forms  not updated.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AssessmentForm> assessmentForms) {
            super.onPostExecute(assessmentForms);
            if (error == null) {
                notificationBuilder.setContentTitle("Forms updated ");
                notificationBuilder.setContentText("Forms updated successfully");
            } else {
                notificationBuilder.setContentTitle("Forms updated ");
                notificationBuilder.setContentText("No form updates");
            }
            notificationManager.notify(5330205, notificationBuilder.build());
            // The group data refresh runs after this task whether or not the forms were saved.
            new GroupDataTask().execute(prefs.getInt("GroupId", 0));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationBuilder = NotificationHelper2.buildChannel2Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
            notificationBuilder.setProgress(0, 0, true);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentTitle("Downloading Forms");
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
        }
    }

    /**
     * Fetches the group's full data and either updates the saved data or saves it for the first
     * time. It then decides whether the APK download runs.
     */
    class GroupDataTask extends AsyncTask<Integer, Void, Void> {
        private String soapResponse = "";
        String statusText = "";
        FormData formData;
        int progressCount = 0, progressTotal = 0;

        /**
         * Reads fields that the parse listener writes from the background thread. It runs on the
         * main handler to refresh the progress notification.
         */
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = notificationBuilder;
                builder.setContentTitle("Fetching data.");
                builder.setProgress(progressCount, progressTotal, false);
                builder.setContentText("please wait!! " + statusText);
                notificationManager.notify(5330205, notificationBuilder.build());
            }
        };

        ProgressListener parseListener = new ProgressListener() {
            @Override
            public void reportProgress(String status, int total, int count) {
                setStatusText(status);
                setProgressTotal(total);
                setProgressCount(count);
                // Each report queues another refresh 3500 ms later, so refreshes trail the parser.
                // onPostExecute removes any still pending.
                handler.postDelayed(refreshRunnable, 3500);
            }
        };

        @Override
        protected Void doInBackground(Integer... integers) {
            try {
                List<PropertyInfo> pList = new ArrayList<>();
                PropertyInfo p = new PropertyInfo();
                p.setName("groupId");
                p.setValue(integers[0]);
                pList.add(p);
                SoapHandler shandler = new SoapHandler(getApplicationContext());
                soapResponse = shandler.callSoapMethod("http://tempuri.org/GetFormData", "GetFormData", pList);
                Persister persister = new Persister();
                StringReader xr = new StringReader(soapResponse);
                formData = new FormData();
                formData = persister.read(FormData.class, xr, false);
                // DataSaved selects updateGroupData; otherwise SaveModelToDb performs the first
                // full save for the group id read in onCreate.
                if (prefs.getBoolean("DataSaved", false))
                    new Parser(getApplicationContext()).updateGroupData(formData, parseListener);
                else
                    new Parser(getApplicationContext()).SaveModelToDb(formData, parseListener, groupId);
            } catch (Exception ex) {
                errorLog.append("\n-Recommendation and work order update stopped.");
                // Adds extra failure lines that depend on the group id: 1 and 11 add a location
                // line, and 9 adds an equipment line.
                if (groupId == 1 || groupId == 11) {
                    errorLog.append("\n-Location update stopped.");
                } else if (groupId == 9) {
                    errorLog.append("\n-Equipment update stopped.");
                }
                Util.POST_EXCEPTION(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (refreshRunnable != null) {
                // Drops every pending post of this runnable, so no late progress refresh
                // overwrites the finished state.
                handler.removeCallbacks(refreshRunnable);
            }
            // With an update and an installer outside the list, AppDownloadTask finishes the pass.
            // Otherwise it ends here with the collected log.
            if (appUpdateAvailable && !isInstalledFromStore(getApplicationContext())) {
                new AppDownloadTask().execute();
            } else {
                notifyUpdateFinished();
                notificationManager.cancel(5330205);
                showUpdateResult(errorLog.toString());
            }
        }

        public void setStatusText(String status) {
            this.statusText = status;
        }

        public void setProgressTotal(int total) {
            this.progressTotal = total;
        }

        public void setProgressCount(int count) {
            this.progressCount = count;
        }

        @Override
        protected void onPreExecute() {
            // Shown indeterminate until the parser first reports progress through parseListener.
            notificationBuilder = NotificationHelper2.buildChannel2Notification(getString(R.string.FormUpdate), "Please wait!!", "", getApplicationContext(), notificationManager);
            notificationBuilder.setContentTitle("Fetching work orders , recommendations , location and equipments");
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setProgress(100, 0, true);
            notificationBuilder.setContentText("please wait!!");
            notificationManager.notify(5330205, notificationBuilder.build());
            super.onPreExecute();
        }
    }
}

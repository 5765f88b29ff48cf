package pelnerel.busstop;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.busstop.manage.R;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.AsyncTasks.LoginAuthentication;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.autoservice.UpdateScheduler;
import pelnerel.busstop.tracking.TrackerService;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.PrefConstant;
import pelnerel.busstop.utilities.Util;

/**
 * The launcher. It holds the one assessment session that a task, the pre-assessment and the
 * assessment screens share. Its menu follows the stored login state and opens the logins, the
 * group switch, the task list, the settings and the database backup and restore. Opened from the
 * app update notification, it hands the downloaded apk to the package installer. On start it asks
 * for the location and storage permissions that live tracking, the map and the backup use.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    public static AssessmentSession assessmentSession;
    public static boolean isReporting;
    public static boolean sessionChanged;
    public static FirebaseAuth firebaseAuth;

    private SharedPreferences preferences;
    private Dialog userLoginDialog;

    /** The settings screen, from res/xml/preferences.xml. */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            final Preference updateTime = findPreference("KEY_UPDATE_TIME");
            updateTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UpdateScheduler.getInstance(getActivity().getApplicationContext()).showTimePicker(getActivity(), new UpdateScheduler.StatusCallback() {
                        @Override
                        public void onStatus(String status) {
                            updateTime.setSummary(status);
                        }
                    });
                    return true;
                }
            });
            // Switched on, the tracker starts now; while it runs it keeps the job that restarts it.
            findPreference(PrefConstant.KEY_LIVE_TRACKING).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object on) {
                    Intent tracker = new Intent(getActivity(), TrackerService.class);
                    if ((Boolean) on) {
                        ContextCompat.startForegroundService(getActivity(), tracker);
                    } else {
                        getActivity().stopService(tracker);
                    }
                    return true;
                }
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // It is laid over the main screen, so it hides the text below it.
            view.setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }

        String apkPath = getIntent().getStringExtra("KEY_DOWNLOADED_PATH");
        if (apkPath != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(apkPath)),
                    "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean loggedIn = preferences.getBoolean(getString(R.string.UserLoggedin), false);
        menu.findItem(R.id.action_company_login).setVisible(!loggedIn);
        menu.findItem(R.id.action_user_login).setVisible(!loggedIn);
        menu.findItem(R.id.action_group).setVisible(loggedIn);
        menu.findItem(R.id.action_tasks).setVisible(loggedIn);
        menu.findItem(R.id.action_manage).setVisible(loggedIn);
        ((TextView) findViewById(R.id.tv_user)).setText(loggedIn
                ? "Logged in as " + preferences.getString(getString(R.string.SupervisorFullName), "")
                : "Log in from the menu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_company_login) {
            new LoginDialog().show(getFragmentManager(), "login");
        } else if (id == R.id.action_user_login) {
            userLoginDialog = new AppCompatDialog(this);
            userLoginDialog.setTitle("User Login");
            userLoginDialog.setContentView(R.layout.dialog_login);
            userLoginDialog.findViewById(R.id.companyEdiText).setVisibility(View.GONE);
            userLoginDialog.findViewById(R.id.btn_login).setOnClickListener(new MainActivityClickListener(this));
            ((EditText) userLoginDialog.findViewById(R.id.et_password)).setOnEditorActionListener(new MainActivityEditorActionListener(this));
            userLoginDialog.show();
        } else if (id == R.id.action_group) {
            new GroupSelectionDialog().show(getFragmentManager(), "group");
        } else if (id == R.id.action_tasks) {
            startActivity(new Intent(this, TasklistActivity.class));
        } else if (id == R.id.action_manage) {
            startActivity(new Intent(this, ManageAssessment.class));
        } else if (id == R.id.action_settings) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                    .addToBackStack(null).commit();
        } else if (id == R.id.action_backup) {
            DatabaseManager.getInstance().backupDb(this);
        } else if (id == R.id.action_restore) {
            try {
                DatabaseManager.getInstance().restoreDb(null);
            } catch (IOException e) {
                Util.POST_EXCEPTION(e);
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Checks the user login dialog's fields, then logs the user in with the configured service. */
    void submitInput() {
        EditText userIdInput = userLoginDialog.findViewById(R.id.et_userId);
        EditText passwordInput = userLoginDialog.findViewById(R.id.et_password);
        if (userIdInput.getText().toString().trim().length() == 0) {
            userIdInput.setError("username is Required.");
        } else if (passwordInput.getText().toString().trim().length() == 0) {
            passwordInput.setError("password is Required.");
        } else {
            new LoginAuthentication(this, userIdInput.getText().toString().trim(), passwordInput.getText().toString().trim(), userLoginDialog).execute();
        }
    }
}

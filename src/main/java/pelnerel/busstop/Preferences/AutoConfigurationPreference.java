/*
 * A settings entry that, when tapped, opens AutoConfigurationActivity if the QR scanner package
 * named in onClick is installed, and otherwise shows a short toast asking the user to install QR
 * code scanning software.
 */
package pelnerel.busstop.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import pelnerel.busstop.AutoConfigurationActivity;

public class AutoConfigurationPreference extends Preference {

    public AutoConfigurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks PackageManager for the package's info; an absent package makes the lookup throw
     * NameNotFoundException, which is caught so the method returns false instead of failing.
     */
    private boolean isPackageInstalled(String packagename) {

        PackageManager pm = getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            //Package not found
        }
        return false;
    }

    @Override
    protected void onClick() {
        // The configuration activity is started only when the scanner package is present; without
        // it, only the toast appears.
        if (isPackageInstalled("com.google.zxing.client.android")) {
            Intent intent = new Intent(getContext(), AutoConfigurationActivity.class);
            getContext().startActivity(intent);
        }
        else {
            Toast.makeText(getContext(), "Please download and install QR Code scanning software!", Toast.LENGTH_SHORT).show();
        }
    }
}

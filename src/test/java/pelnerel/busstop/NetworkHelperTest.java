package pelnerel.busstop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The network checks the update jobs and the screens decide on before they call the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkHelperTest {

    @Test
    public void checksFollowTheDeviceNetworkState() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Connected, but not yet confirmed to reach the internet: the jobs may start, isOnline waits.
        NetworkHelper helper = new NetworkHelper(context);
        assertTrue(NetworkHelper.isConnected(context));
        assertTrue(helper.isConnected());
        assertFalse(NetworkHelper.isOnline(context));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validated);
        assertTrue(NetworkHelper.isOnline(context));

        // Offline: isConnected() keeps the last check until checkConnection or isNetworkAvailable asks again.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkHelper.isConnected(context));
        assertTrue(helper.isConnected());
        helper.checkConnection(context);
        assertFalse(helper.isConnected());
        assertFalse(helper.isNetworkAvailable());
        assertFalse(new NetworkHelper(context).isConnected());
    }
}

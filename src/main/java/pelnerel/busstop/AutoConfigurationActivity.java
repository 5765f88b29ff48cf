/*
 * Configures the app's web site and service credentials from a scanned barcode. onCreate starts a
 * scan unless a scanned string survived recreation. onActivityResult keeps the scanned text and
 * opens the passcode dialog. The dialog turns the passcode's MD5 hex into a DES key, decrypts the
 * payload and stores four settings. The scanned string is also saved in instance state, so
 * recreating the activity reopens the dialog instead of scanning again.
 */
package pelnerel.busstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import pelnerel.busstop.utilities.PreferenceConnector;
import pelnerel.busstop.utilities.Util;

public class AutoConfigurationActivity extends Activity {

	private SharedPreferences preferences;
	/**
	 * Scanned text kept so onSaveInstanceState can carry it across recreation; null means no scan
	 * result yet.
	 */
	private String mEncryptedString;

	private static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0..255 before hex conversion; the
				// loop then pads, so 0x0A gives "0a" and 16 bytes give 32 characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				
				while (h.length() < 2) 
				{
					h = "0" + h;
				}
				
				hexString.append(h);
			}
			
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Util.POST_EXCEPTION(e);
		}

		// Reached only when MD5 is unavailable, giving an empty string.
		return "";
	}

	
	private void showPasscodeDialog(final String encryptedString)
	{		
		final EditText passcodeInput = new EditText(this);
		passcodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setCancelable(false)
		.setTitle("Passcode")
		.setMessage("Enter the passcode")
		.setView(passcodeInput)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {            
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {            	
				
				try 
				{
					String passcode = md5(passcodeInput.getText().toString());					
					// DESKeySpec takes only the first 8 bytes, so just the first 8 hex characters
					// of the hash shape the key.
					DESKeySpec keySpec = new DESKeySpec(passcode.getBytes("UTF8"));
					SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
					SecretKey key = keyFactory.generateSecret(keySpec);				
					// The scan is expected as "method|payload"; the pipe is escaped because split
					// takes a regex.
					String[] parts = encryptedString.split("\\|");
					int method = Integer.parseInt(parts[0]);
					
					// Any method other than 1 skips decryption and storage but still closes the
					// activity.
					if(method == 1)
					{
						// Encrypted Method
						byte[] encryptedBytes = Base64.decode(parts[1].getBytes(), Base64.DEFAULT);
						Cipher cipher = Cipher.getInstance("DES");
						cipher.init(Cipher.DECRYPT_MODE, key);
						byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
					
						// Fields: website URL | service URL | username | password
						String[] details = (new String(decryptedBytes)).split("\\|");
						
						// The current site is copied to old_companyName before being overwritten,
						// but only if it is not blank.
						if(preferences.getString("WebSiteURL", "").trim().length()!=0) {
							PreferenceConnector.writeString(AutoConfigurationActivity.this, "old_companyName", preferences.getString("WebSiteURL",""));
						}
						
						SharedPreferences.Editor editor = preferences.edit();
						Log.e("WebsiteUrl", details[0]);
						Log.e("WebsiteServiceUrl", details[1]);
						editor.putString("WebSiteURL", details[0]);
						editor.putString("WebServiceURL", details[1]);	
						editor.putString("WebServiceUsername", details[2]);
						editor.putString("WebServicePassword", details[3]);
						editor.apply();

						// apply updates the in-memory preferences at once, so this reads back the
						// new details[0].
						PreferenceConnector.writeString(AutoConfigurationActivity.this, "new_companyName", preferences.getString("WebSiteURL",""));
					}
					
					finish();
				}
				catch (Exception e) 
				{
					// A wrong passcode (which usually fails decryption), a malformed scan or too
					// few fields all land here, and the dialog reopens until it succeeds or is
					// cancelled.
					Util.POST_EXCEPTION(e);

					Toast.makeText(AutoConfigurationActivity.this, "Incorrect Passcode", Toast.LENGTH_LONG).show();
					showPasscodeDialog(encryptedString);
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				finish();
			}
		})
		.show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{		
		final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		
		// Null contents mean the scan was cancelled or gave nothing, so the activity just closes.
		if(scanResult != null && scanResult.getContents() != null)
		{
			mEncryptedString = scanResult.getContents();
			showPasscodeDialog(scanResult.getContents());
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Restores a pending scan so a recreated activity goes straight back to the passcode
		// dialog.
		if(savedInstanceState != null && savedInstanceState.containsKey("mEncryptedString"))
		{
			mEncryptedString = savedInstanceState.getString("mEncryptedString");
		}
		else
		{
			mEncryptedString = null;
		}

		if(mEncryptedString == null)
		{
			new IntentIntegrator(this).initiateScan();
		}
		else
		{
			showPasscodeDialog(mEncryptedString);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		
		// Only stored once a scan has produced text, matching the containsKey check in onCreate.
		if(mEncryptedString != null)
		{
			bundle.putString("mEncryptedString", mEncryptedString);
		}

		super.onSaveInstanceState(bundle);
	}
}

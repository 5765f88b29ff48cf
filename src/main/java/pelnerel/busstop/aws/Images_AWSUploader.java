/*
 * Uploads assessment images to S3 one file at a time and reports progress and completion to the
 * screen that started it. The constructor builds an S3 client and a TransferUtility from stored
 * preferences. startUploadingAssetImages begins a transfer and registers this object as its
 * listener. On each completed transfer, onStateChanged records the object's URL on the matching
 * entry in AssessmentActivity.sessionImages. It then either asks the host to upload the next image
 * or, once AssessmentActivity.uploadIndex reaches the image count, calls the host's
 * onImagesUploaded; a failure or error closes the dialog and resets that shared counter to 0.
 */
package pelnerel.busstop.aws;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.busstop.manage.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.ManageAssessment;
import pelnerel.busstop.utilities.Util;

public class Images_AWSUploader implements TransferListener {


    private AmazonS3Client s3;

    private Context mContext;
    // UI Elements
    private ProgressDialog progDialog;
    private SharedPreferences sharedPreferences;


    // AWS transfer state
    private TransferUtility transUtility;
    /**
     * Holds the transfer most recently started; onStateChanged reads the completed key from it and
     * isInProgress reports on it.
     */
    private TransferObserver observer;
    /**
     * Gathers the public URL of each completed upload, in completion order.
     */
    private ArrayList<String> resultArray;
    /**
     * Decides whether mContext is cast to ManageAssessment or AssessmentActivity when a transfer
     * completes; the context must be that type or the cast throws ClassCastException.
     */
    private boolean isFromManage;

    public Images_AWSUploader(ProgressDialog manageProgDialog, Context context,Boolean fromManage) {
        mContext=context;
        // A null dialog makes a new one on mContext; otherwise the caller's dialog is reused, so
        // progress shows in it.
        if(manageProgDialog==null)
        progDialog = new ProgressDialog(mContext);
        else
            progDialog=manageProgDialog;

        resultArray = new ArrayList<>();
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        isFromManage = fromManage;
        // Runs last because it reads credentials and the endpoint from sharedPreferences, which is
        // set just above.
        initS3Upload();
    }

    private void dismissProgDialog() {
        if (progDialog != null && progDialog.isShowing()) progDialog.dismiss();
    }

    private String getBucket() {
        // The bucket name resource, a separator and the upper-cased company name, so uploads are
        // grouped under the company name.
        return mContext.getString(R.string.AWS_AssetImages_BUCKET) + File.separator + getCompanyName();
    }

    /**
     * Derives the company name from the stored WebSiteURL. When the URL contains "website" and one
     * of two markers, it is lower-cased and cut from a fixed offset (38 or 37) to just before
     * "website". The longer marker is tested first because any URL containing it also contains the
     * shorter one. Any other URL is returned whole, upper-cased.
     */
    private String getCompanyName() {
        String websiteURL = sharedPreferences.getString("WebSiteURL", "");
        if (websiteURL.trim().length() != 0) {
            if (websiteURL.contains("trackitmanager2") && websiteURL.contains("website")) {
                websiteURL = websiteURL.toLowerCase(Locale.ENGLISH);
                websiteURL = websiteURL.substring(38, websiteURL.indexOf("website") - 1);

            } else if (websiteURL.contains("trackitmanager") && websiteURL.contains("website")) {
                websiteURL = websiteURL.toLowerCase(Locale.ENGLISH);
                websiteURL = websiteURL.substring(37, websiteURL.indexOf("website") - 1);
            }
        }

        // toUpperCase with no Locale uses the device's default locale, unlike the English-locale
        // lowering above.
        return websiteURL.toUpperCase();
    }

    private void initS3Upload() {
        TransferNetworkLossHandler.getInstance(mContext);
        // Credentials are read once, at construction, so later preference changes need a new
        // uploader.
        BasicAWSCredentials credentials = new BasicAWSCredentials(
                sharedPreferences.getString(mContext.getString(R.string.pref_BucketKey), ""),
                sharedPreferences.getString(mContext.getString(R.string.pref_SecretKey), ""));

        // Allows up to 6 retries per request over HTTPS, with a 25 s connect timeout and a 40 s
        // socket timeout, given in milliseconds.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(6);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        clientConfiguration.setConnectionTimeout(25 * 1000);
        clientConfiguration.setSocketTimeout(40 * 1000);

        s3 = new AmazonS3Client(credentials, clientConfiguration);
        s3.setEndpoint(sharedPreferences.getString("S3Endpoint", "s3.amazonaws.com"));

        TransferUtility.Builder builder = TransferUtility.builder();
        builder.context(mContext);
        builder.s3Client(s3);
        transUtility = builder.build();
    }



    public Context getContext() {
        return mContext;
    }


    /**
     * Signs a URL that is valid for one hour for the key companyName/filename in the base bucket.
     * This is the same object that upload writes with bucket "base/COMPANY" and key filename.
     */
    public URL getPresignedAWSUrl(String filename) {
        Calendar expiryTime = Calendar.getInstance();
        expiryTime.setTime(new Date());
        expiryTime.add(Calendar.HOUR_OF_DAY, 1);
        Date expired = expiryTime.getTime();
        URL url = s3.generatePresignedUrl(mContext.getString(R.string.AWS_AssetImages_BUCKET), getCompanyName() + "/" + filename, expired);
        Log.e("PRE-SIgned URL", "" + url.toString());
        return url;

    }

    public boolean isInProgress() {
        // Returns true before any upload starts (observer is null) and whenever the state is none
        // of the six stopped or waiting states listed, for example IN_PROGRESS.
        return observer == null || (!TransferState.COMPLETED.equals(observer.getState()) && !TransferState.CANCELED.equals(observer.getState())
                && !TransferState.PAUSED.equals(observer.getState()) && !TransferState.FAILED.equals(observer.getState())
                && !TransferState.WAITING_FOR_NETWORK.equals(observer.getState()) &&
                !TransferState.PENDING_NETWORK_DISCONNECT.equals(observer.getState()));
    }

    @Override
    public void onError(int id, Exception e) {
        Util.POST_EXCEPTION(e);
        Log.e("Uploading Fail","before");
        dismissProgDialog();
        // Restarts the shared counter so a retry begins at the first image; the host is not
        // called.
        AssessmentActivity.uploadIndex=0;
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {
        // Converts bytes into a whole percent: 512 of 2048 gives 25.0, which is set as 25.
        float percentage = ((float) current / total) * 100;
        Log.d("percentage", "" + percentage);
        progDialog.setProgress((int) percentage);
    }

    @Override
    public void onStateChanged(int id, TransferState newState) {
        Log.e("TransferState :", "" + newState);

        if (TransferState.COMPLETED.equals(newState)) {
            // observer.getKey() is read here as the uploaded object's key, i.e. the file name given to
            // upload().
            String awsUrl = mContext.getString(R.string.AWS_Domain) + getBucket() + File.separator + observer.getKey();
            resultArray.add(awsUrl);
            Log.e("AWS urls", "" + resultArray.size() + "---" + awsUrl);
            // Only the first session image whose local path contains the key gets the URL. If no
            // path matches, no image changes.
            for (int i = 0; i < AssessmentActivity.sessionImages.size(); i++) {

                if (AssessmentActivity.sessionImages.get(i).getImgLocalPath().contains(observer.getKey())){
                    AssessmentActivity.sessionImages.get(i).setImgAWSUrl(awsUrl);
                break;
                }

            }

            // At or past the image count, the dialog closes and the host's onImagesUploaded runs.
            // Otherwise the message shows the next position (index 1 of 3 images reads "Uploading
            // Images 2/3") and the host starts the next file.
            if (AssessmentActivity.uploadIndex >= AssessmentActivity.sessionImages.size()) {
                Log.e("Uploading finished >",""+AssessmentActivity.sessionImages.size());
                if (progDialog != null && progDialog.isShowing()) {
                    progDialog.dismiss();
                }
                if(isFromManage)
                    ((ManageAssessment)mContext).onImagesUploaded();
                else
                ((AssessmentActivity) mContext).onImagesUploaded();

            } else {
                progDialog.setMessage("Uploading Images " + (AssessmentActivity.uploadIndex+1) + "/" + AssessmentActivity.sessionImages.size());
                if(isFromManage)
                    ((ManageAssessment)mContext).uploadNextImage();
                else
                ((AssessmentActivity) mContext).uploadNextImage();
            }

        }
        // A failure toasts, closes the dialog and resets the shared counter without calling the
        // host.
        if (TransferState.FAILED.equals(newState)) {
            Toast.makeText(mContext, "Submission failed, please try again", Toast.LENGTH_SHORT).show();
            dismissProgDialog();
            AssessmentActivity.uploadIndex=0;

        }
    }

    public void startUploadingAssetImages(File file) {
        // A null or missing file is skipped silently, with no callback to the host.
        if (file == null) return;
        if (!file.exists()) return;
        // Replaces any previous observer. onStateChanged starts the next file only after this one
        // completes, so the field holds the transfer being reported.
        observer = transUtility.upload(getBucket(), file.getName(), file,
                CannedAccessControlList.BucketOwnerFullControl);
        if (observer != null) {
            observer.setTransferListener(this);
            // Pulls the transfer's current state into the observer.
            observer.refresh();
        }
    }


}

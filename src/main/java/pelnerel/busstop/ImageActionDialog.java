/*
 * Shows a title-less dialog offering to update or delete one image attached to an assessment
 * question's selected option. The image view, its wrapping layout, the row of images and the
 * question come in through the constructor. Update hands them to AssessmentActivity.updateImage,
 * and delete removes the wrapper from the row and the image's entries from the option's id map and
 * uri list. A dialog recreated through the no-arg constructor has no question and closes itself.
 */
package pelnerel.busstop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.busstop.manage.R;

import java.util.Objects;

import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;

public class ImageActionDialog extends DialogFragment {
   private ImageView imageView;
   private AssetItemQuestion question;
   private LinearLayout imagesLayout;
   private Context activity;
   private LayoutInflater inflater;
   private RelativeLayout imageLayout;
   /**
    * Needed when the fragment framework recreates the dialog; all fields then stay null.
    */
   public ImageActionDialog() {
   }

   public ImageActionDialog(Context activity, RelativeLayout imageLayout, ImageView imageView, LinearLayout imagesLayout, LayoutInflater inflater, AssetItemQuestion question) {
       this.activity = activity;
       this.imageLayout = imageLayout;
       this.imageView = imageView;
       this.imagesLayout = imagesLayout;
       this.question = question;
       this.inflater = inflater;
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (question == null) {
            // Recreated by the system without the picture (e.g. after rotation): nothing to act on.
            dismissAllowingStateLoss();
            return null;
        }
        // requestFeature has to run before the window gets its content, so it comes before
        // inflating the layout.
        Objects.requireNonNull(getDialog()).getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.image_action_dialog, container);
        LinearLayout updateLayout = view.findViewById(R.id.update);
        LinearLayout deleteLayout = view.findViewById(R.id.delete);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            ((AssessmentActivity) activity).updateImage(imageView, imageLayout, imagesLayout, ImageActionDialog.this.inflater, question.getSelectedOption(), question, activity);
            Objects.requireNonNull(getDialog()).dismiss(); }

        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagesLayout.removeView(imageLayout);
                // Drop the image from both the id map and the uri list
                String key = question.getSelectedOption().getImages_with_key().get(imageView.getId());
                question.getSelectedOption().getImages_with_key().remove(imageView.getId());
                question.getSelectedOption().getImages_uri().remove(key);

                // Dismissed only after the view and both collections have been updated.
                Objects.requireNonNull(getDialog()).dismiss(); }

        });


        return view;

        
    }
}

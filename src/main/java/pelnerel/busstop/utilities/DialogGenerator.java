package pelnerel.busstop.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the report cell (a LinearLayout) it is handed in a dialog. The cell is taken out of its
 * place while the dialog shows and put back there when the dialog closes.
 */
public class DialogGenerator extends DialogFragment {
    private LinearLayout layout;
    private ViewGroup home;
    private int homeIndex;

    public static DialogGenerator newInstance(LinearLayout layout, AppCompatActivity activity) {
        DialogGenerator dialog = new DialogGenerator();
        dialog.layout = layout;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout == null) {
            // Recreated by the system without the cell (e.g. after rotation): nothing to show.
            dismissAllowingStateLoss();
            return null;
        }
        home = (ViewGroup) layout.getParent();
        if (home != null) {
            homeIndex = home.indexOfChild(layout);
            home.removeView(layout);
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layout == null) return;
        ViewGroup shown = (ViewGroup) layout.getParent();
        if (shown != null) shown.removeView(layout);
        if (home != null) home.addView(layout, homeIndex);
    }
}

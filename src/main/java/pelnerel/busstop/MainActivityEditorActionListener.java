package pelnerel.busstop;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Submits the input when the keyboard action arrives.
 */
class MainActivityEditorActionListener implements TextView.OnEditorActionListener {
    final MainActivity mainActivity;

    MainActivityEditorActionListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 2 is the IME "go" action; any other action returns false so default handling still
        // applies.
        if (i != 2)
            return false;
        mainActivity.submitInput();
        return true;
    }
}

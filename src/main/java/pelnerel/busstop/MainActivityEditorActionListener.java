/*
 * Submits MainActivity's input when the keyboard's Go action fires, by calling submitInput, the
 * same method the click listener calls, and returns true so the Go event counts as handled.
 */
package pelnerel.busstop;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class MainActivityEditorActionListener implements TextView.OnEditorActionListener {
    final MainActivity mainActivity;

    MainActivityEditorActionListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any other action returns false so default handling still applies.
        if (actionId != EditorInfo.IME_ACTION_GO)
            return false;
        mainActivity.submitInput();
        return true;
    }
}

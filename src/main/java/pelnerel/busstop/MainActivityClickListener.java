/*
 * Sends clicks on its view to MainActivity.submitInput, the same path the editor-action listener
 * uses.
 */
package pelnerel.busstop;

import android.view.View;

class MainActivityClickListener implements View.OnClickListener {

    final MainActivity mainActivity;

    MainActivityClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    public void onClick(View view) {
        mainActivity.submitInput();
    }
}

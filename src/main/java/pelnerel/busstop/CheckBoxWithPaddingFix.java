/*
 * Checkbox that widens its left compound padding by 10dp, rounded to pixels.
 */
package pelnerel.busstop;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxWithPaddingFix extends AppCompatCheckBox {
    public CheckBoxWithPaddingFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCompoundPaddingLeft() {
        int p = super.getCompoundPaddingLeft();
        float density = getResources().getDisplayMetrics().density;
        // 10dp is converted to pixels with rounding: density 2.625 gives 26.25 + 0.5 = 26.75,
        // truncated to 26.
        return p + (int)(10 * density + 0.5f);
    }
}

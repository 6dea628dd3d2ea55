// Stand-in for the loading-button library's CircularProgressButton
// (io.writeopia.loadingbutton.customViews.CircularProgressButton): a plain button whose busy state
// is disabled with an ellipsis for text, restored by revertAnimation().
package io.writeopia.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {

    private static final String BUSY_TEXT = "\u2026";

    /** Text shown before startAnimation(); null while not busy. */
    private CharSequence idleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (idleText == null) {
            idleText = getText();
        }
        setText(BUSY_TEXT);
        setEnabled(false);
    }

    public void revertAnimation() {
        if (idleText != null) {
            setText(idleText);
            idleText = null;
        }
        setEnabled(true);
    }
}

package android.databinding.adapters;

import android.widget.TextView;

/**
 * Stand-in for the data-binding runtime: sets a TextView's text unless it shows that text already.
 */
public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old || (text == null && old.length() == 0) || (text != null && text.toString().equals(old.toString()))) {
            return;
        }
        view.setText(text);
    }
}

/*
 * Adds @-mention support to a text field. A watcher calls the registered listener whenever a
 * single '@' is typed, and addAtContent writes "@name " into the text while recording the id and
 * name. getAtList later returns only the recorded ids whose "@name" still appears in the text, and
 * clearAtList forgets all of them.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An EditText that reports a typed "@" and keeps the people @-mentioned in it.
 */
public class AtEditText extends EditText {
    /**
     * Maps id to display name; insertion order is kept, so getAtList lists ids in the order they
     * were first added, and adding the same id again only updates its name.
     */
    private final Map<String, String> atList = new LinkedHashMap<>();
    private OnAtInputListener onAtInputListener;

    public interface OnAtInputListener {
        void OnAtCharacterInput();
    }

    public AtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 limits this to one inserted character, so pasting "@bob" (count 4) or
                // deleting text never fires the listener.
                if (count == 1 && s.charAt(start) == '@' && onAtInputListener != null) {
                    onAtInputListener.OnAtCharacterInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnAtInputListener(OnAtInputListener onAtInputListener) {
        this.onAtInputListener = onAtInputListener;
    }

    /**
     * Writes "@name " at the cursor, reusing an "@" typed just before it.
     */
    public void addAtContent(String id, String name) {
        // getSelectionStart returns -1 when there is no selection, so it is clamped to 0 and the
        // text is inserted at the start.
        int cursor = Math.max(getSelectionStart(), 0);
        Editable text = getText();
        // If the user has just typed '@', only the name is added: with "hi @" and the cursor at 4,
        // adding Ann gives "hi @Ann ".
        String insert = (cursor > 0 && text.charAt(cursor - 1) == '@' ? "" : "@") + name + " ";
        text.insert(cursor, insert);
        atList.put(id, name);
    }

    /**
     * The ids of the people still mentioned in the text, comma-separated.
     */
    public String getAtList() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> e : atList.entrySet()) {
            // An id whose name was deleted from the text stays in atList but is left out here;
            // with {7=Ann, 9=Bob} and text "hi @Bob ", the result is "9".
            if (getText().toString().contains("@" + e.getValue())) {
                ids.add(e.getKey());
            }
        }
        return TextUtils.join(",", ids);
    }

    public void clearAtList() {
        atList.clear();
    }
}

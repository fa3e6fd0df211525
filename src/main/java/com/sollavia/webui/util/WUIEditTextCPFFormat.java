/*
 * Sets up an EditText for an eleven-digit number shown as 000.000.000-00. It gets a numeric
 * keyboard, a 14-character limit (11 digits plus 3 separators) and a TextWatcher that reformats
 * the text after every change. The watcher keeps the pre-edit text, strips everything but digits
 * and reapplies the separators. It reports to the listener only when the final text differs from
 * the pre-edit text.
 */
package com.sollavia.webui.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

public class WUIEditTextCPFFormat {
    public interface OnTextChangedListener {
        public void onTextChanged(String oldText, String newText);
    }

    private WUIEditTextCPFFormat() {
    }

    public static void configureEditText(EditText editView, final OnTextChangedListener listener) {

        editView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(11+3)
        });

        editView.addTextChangedListener(new TextWatcher() {
            private int delPos = -1;
            private String oldText = null;
            private boolean mInEdit = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mInEdit)
                    return;

                oldText = s.toString();
                delPos = -1;

                // Deleting one character at a separator position (3, 7 or 11) records the index of
                // the digit before it in the digits-only text. Backspace over a separator then
                // removes that digit instead of seeing the separator reinserted: "123.456.789-01"
                // with its '-' deleted loses the '9' and becomes "123.456.780-1".
                if (count == 1 && after == 0) {
                    switch (start) {
                        case 3:
                            delPos = 2;
                            break;
                        case 7:
                            delPos = 5;
                            break;
                        case 11:
                            delPos = 8;
                            break;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mInEdit)
                    return;

                // The flag keeps the watcher from reacting to its own edits below, each of which
                // fires it again.
                mInEdit = true;
                // Scanning backward keeps the unvisited indices valid while characters are
                // deleted.
                for (int i = s.length() - 1; i >= 0; i--)
                    if (!Character.isDigit(s.charAt(i)))
                        s.delete(i, i + 1);

                if (delPos != -1)
                    s.delete(delPos, delPos + 1);

                // Digits past the eleventh are dropped, so the separators below always fit.
                if (s.length() > 11)
                    s.delete(11, s.length());

                // Each separator appears only once a digit follows it: "123" stays as it is, while
                // "1234" becomes "123.4".
                if (s.length() >= 3 + 1)
                    s.insert(3, ".");

                if (s.length() >= 7 + 1)
                    s.insert(7, ".");

                if (s.length() >= 11 + 1)
                    s.insert(11, "-");

                mInEdit = false;

                if (listener != null && !s.toString().equals(oldText)) {
                    listener.onTextChanged(oldText, s.toString());
                }
            }
        });
    }
}

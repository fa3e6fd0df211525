/*
 * Stack item that shows one editable field, set up from the JSON keys value, placeholder and
 * inputType, and reports its current text as a form field under the item's id. mValue holds the
 * value: it is saved to and restored from the instance-state bundle and kept in sync by a text
 * watcher or, for dates, by a picker dialog. Date values are stored as yyyyMMdd and shown in the
 * locale's medium date format.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sollavia.webui.util.MyDatePickerDialog;
import com.sollavia.webui.util.WUIEditTextCPFFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WUIEditStackItem extends WUIStackItem {

    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(WUIStack stack, JSONObject json) {
            return new WUIEditStackItem(stack, json);
        }
    }

    private static final String SAVED_STATE_VALUE = "Value";

    private final String mPlaceholder;
    private String mValue;
    private final String mInputType;

    private EditText mEdText;
    private MyTextWatcher mTextWatcher;

    public WUIEditStackItem(WUIStack stack, JSONObject json) {
        super(stack, json);
        // A missing key yields a non-null value, so the switch below still picks the default case
        // for an absent inputType.
        mValue = json.optString("value");
        mPlaceholder = json.optString("placeholder");
        mInputType = json.optString("inputType");
    }

    @Override
    public void saveItemState(Bundle bundle) {
        bundle.putString(SAVED_STATE_VALUE, mValue);
    }

    @Override
    public View onCreateView(ViewGroup container, Bundle savedInstanceState) {

        // A saved value from an earlier instance takes precedence over the JSON value.
        if (savedInstanceState != null)
            mValue = savedInstanceState.getString(SAVED_STATE_VALUE, mValue);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View root = inflater.inflate(R.layout.wui_stack_item_edit, container, false);

        mTextWatcher = new MyTextWatcher();
        mEdText = root.findViewById(R.id.edText);
        // The watcher starts without a listener, so text set while configuring the field, such as
        // the formatted date or the CPF setup, does not overwrite mValue.
        mEdText.addTextChangedListener(mTextWatcher);
        mEdText.setFocusable(true);
        mEdText.setFocusableInTouchMode(true);
        mEdText.setOnClickListener(null);
        mTextWatcher.setListener(null);

        // Dates show formatted text rather than the raw mValue, so the plain setText and the sync
        // listener are skipped for them.
        boolean setText = true;

        switch (mInputType) {
            case "name":
                mEdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
            case "email":
                mEdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "password":
                mEdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "date":
                final EditText edText = mEdText;
                mEdText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);

                try {
                    // If mValue does not parse as yyyyMMdd, the field is left empty and mValue
                    // keeps its raw content.
                    mEdText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(mValue)));
                } catch (ParseException e) {}

                // Not focusable, so no keyboard opens; taps open the date picker instead, and only
                // the picker changes mValue.
                mEdText.setFocusable(false);
                mEdText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        // The picker opens on the stored date, or on today if mValue does not
                        // parse.
                        if (mValue != null) {
                            try {
                                calendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(mValue));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        new MyDatePickerDialog(getActivity(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
                            protected void onDateSet(int year, int month, int day) {
                                Calendar pickedDate = Calendar.getInstance();
                                // The month is zero-based as the picker supplies it. Only the date
                                // part of pickedDate is formatted.
                                pickedDate.set(year, month, day);
                                edText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(pickedDate.getTime()));
                                mValue = new SimpleDateFormat("yyyyMMdd", Locale.US).format(pickedDate.getTime());
                            }
                        }.show();
                    }
                });

                setText = false;
                break;
            case "cpf":
                // CPF fields still go through the setText and listener below, so mValue follows
                // the text as shown in the field.
                WUIEditTextCPFFormat.configureEditText(mEdText, null);
                break;
            default:
                mEdText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        if (setText) {
            mEdText.setText(mValue);
            // Attached only after the initial text is set, and from then on it copies every edit
            // into mValue.
            mTextWatcher.setListener(new MyTextWatcher.Listener() {
                @Override
                public void afterTextChanged(Editable s) {
                    mValue = s.toString();
                }
            });
        }

        mEdText.setHint(mPlaceholder);
        applyMargins(root);
        return root;
    }

    @Override
    public void getFormFields(Map<String, String> fields) {
        // An item without an id contributes no field.
        if (getId() != null)
            fields.put(getId(), mValue);
    }

    /**
     * Forwards only afterTextChanged to a listener that can be swapped out; while the listener is
     * null, edits are not recorded.
     */
    private static class MyTextWatcher implements TextWatcher {

        public interface Listener {
            void afterTextChanged(Editable s);
        }

        private Listener mListener;

        public void setListener(Listener listener) {
            mListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mListener != null)
                mListener.afterTextChanged(s);
        }

    }
}

/*
 * An AlertDialog holding a DatePicker inflated from a layout and preset to the given date.
 * Pressing OK reads the picker's current year, month and day and passes them to onDateSet, an
 * empty hook that a subclass can override. Cancel has no listener, so it only closes the dialog.
 */
package com.sollavia.webui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;

import com.sollavia.webui.R;

public class MyDatePickerDialog extends AlertDialog {
    private DatePicker mDatePicker;
    
    public MyDatePickerDialog(Context context,
            int year, int monthOfYear, int dayOfMonth) {
        super(context);
        
        View v = View.inflate(context, R.layout.wui_dialog_my_date_picker, null);
        setView(v);

        mDatePicker = v.findViewById(R.id.datePicker);
        // The month follows DatePicker's convention and counts from 0.
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);

        setTitle(R.string.wui_pick_the_date);
        
        setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(R.string.wui_cancel), (OnClickListener) null);
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.wui_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker is read at click time, so the date the user scrolled to is reported,
                // not the initial one.
                onDateSet(mDatePicker.getYear(),
                          mDatePicker.getMonth(),
                          mDatePicker.getDayOfMonth());                
            }
        });
    }

    protected void onDateSet(int year, int month, int day)
    {
    }
}

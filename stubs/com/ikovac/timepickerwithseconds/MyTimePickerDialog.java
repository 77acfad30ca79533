/*
 * Stand-in for the time picker dialog with seconds (com.ikovac.timepickerwithseconds, not served
 * here): a dialog holding a TimePicker whose OK button hands the chosen hours, minutes and seconds
 * to the listener.
 */
package com.ikovac.timepickerwithseconds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyTimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker picker;

    public MyTimePickerDialog(Context context, final OnTimeSetListener callback,
                              int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context);
        picker = new TimePicker(context);
        picker.setTime(hourOfDay, minute, seconds);
        setView(picker);
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onTimeSet(picker, picker.hour.getValue(), picker.minute.getValue(), picker.second.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancelar", (DialogInterface.OnClickListener) null);
    }

    public void updateTime(int hourOfDay, int minute, int seconds) {
        picker.setTime(hourOfDay, minute, seconds);
    }
}

/*
 * Stand-in for the time picker with seconds (com.ikovac.timepickerwithseconds, not served here):
 * three number pickers for hours, minutes and seconds.
 */
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {
    final NumberPicker hour, minute, second;

    public TimePicker(Context context) {
        super(context);
        hour = add(context, 23);
        minute = add(context, 59);
        second = add(context, 59);
    }

    private NumberPicker add(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    public void setTime(int hours, int minutes, int seconds) {
        hour.setValue(hours);
        minute.setValue(minutes);
        second.setValue(seconds);
    }
}

// Stand-in for com.tsongkha.spinnerdatepicker (not available here): day, month and year spinners.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class DatePicker extends LinearLayout {

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    public DatePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        dayPicker = addPicker(context, 1, 31);
        monthPicker = addPicker(context, 1, 12);
        // The years are fixed at 1900 to the current year here; in the library the range comes
        // from the builder's minDate and maxDate.
        yearPicker = addPicker(context, 1900, currentYear);

        NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        monthPicker.setOnValueChangedListener(fixDays);
        yearPicker.setOnValueChangedListener(fixDays);

        // The start date is fixed at 1 January thirty years back; in the library it comes from the
        // builder's defaultDate.
        updateDate(currentYear - 30, Calendar.JANUARY, 1);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /** Zero-based, like Calendar.MONTH. */
    public int getMonth() {
        return monthPicker.getValue() - 1;
    }

    public int getDayOfMonth() {
        return dayPicker.getValue();
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        setClamped(yearPicker, year);
        setClamped(monthPicker, month + 1);
        updateDayRange();
        setClamped(dayPicker, dayOfMonth);
    }

    private static void setClamped(NumberPicker picker, int value) {
        // NumberPicker wraps values outside its range around; keep them at the ends instead.
        picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYear(), getMonth(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(dayPicker.getValue(), days);
        dayPicker.setMaxValue(days);
        dayPicker.setValue(day);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }
}

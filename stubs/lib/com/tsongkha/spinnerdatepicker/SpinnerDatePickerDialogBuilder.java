// Stand-in for com.tsongkha.spinnerdatepicker (not available here): builds a DatePickerDialog.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class SpinnerDatePickerDialogBuilder {

    private Context context;
    private DatePickerDialog.OnDateSetListener callback;

    public SpinnerDatePickerDialogBuilder() {
    }

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only the context and callback reach the dialog; the library's builder also takes
     * spinnerTheme, showTitle and date limits.
     */
    public DatePickerDialog build() {
        return new DatePickerDialog(context, callback);
    }
}

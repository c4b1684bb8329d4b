// Stand-in for the time picker library's TimePickerDialog: the platform's DatePicker and TimePicker in a DialogFragment.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {
    private OnDateSetListener callBack;
    private String cancelText;
    private String sureText;
    private String titleText;
    private long minMillseconds;
    private long maxMillseconds = Long.MAX_VALUE;
    private long currentMillseconds = System.currentTimeMillis();
    private int themeColor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentMillseconds);
        final DatePicker datePicker = new DatePicker(getActivity());
        datePicker.setMinDate(minMillseconds);
        datePicker.setMaxDate(maxMillseconds);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(true);
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(datePicker);
        content.addView(timePicker);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);
        TextView title = new TextView(getActivity());
        title.setText(titleText);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        title.setBackgroundColor(themeColor);
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(title)
                .setView(scroll)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(sureText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute(), 0);
                        c.set(Calendar.MILLISECOND, 0);
                        long millis = Math.max(minMillseconds, Math.min(maxMillseconds, c.getTimeInMillis()));
                        callBack.onDateSet(TimePickerDialog.this, millis);
                    }
                })
                .create();
    }

    // Unit labels, cyclic wheels and wheel text colours/size belong to the wheel widgets;
    // the platform pickers draw their own, so those settings are taken and not used.
    public static class Builder {
        private final TimePickerDialog dialog = new TimePickerDialog();

        public Builder setCallBack(OnDateSetListener listener) {
            dialog.callBack = listener;
            return this;
        }

        public Builder setCancelStringId(String text) {
            dialog.cancelText = text;
            return this;
        }

        public Builder setSureStringId(String text) {
            dialog.sureText = text;
            return this;
        }

        public Builder setTitleStringId(String text) {
            dialog.titleText = text;
            return this;
        }

        public Builder setYearText(String text) {
            return this;
        }

        public Builder setMonthText(String text) {
            return this;
        }

        public Builder setDayText(String text) {
            return this;
        }

        public Builder setHourText(String text) {
            return this;
        }

        public Builder setMinuteText(String text) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setMinMillseconds(long millis) {
            dialog.minMillseconds = millis;
            return this;
        }

        public Builder setMaxMillseconds(long millis) {
            dialog.maxMillseconds = millis;
            return this;
        }

        public Builder setCurrentMillseconds(long millis) {
            dialog.currentMillseconds = millis;
            return this;
        }

        public Builder setThemeColor(int color) {
            dialog.themeColor = color;
            return this;
        }

        // Type.ALL, date and time, is the only type and what the dialog shows.
        public Builder setType(Type type) {
            return this;
        }

        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSize(int size) {
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }
}

package com.ralrevio.player;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.List;

/**
 * Keeps the dialog's four spinners, three lists and checkbox so their state can be read when a
 * dialog button is pressed.
 */
public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Spinner spinner1, spinner2, spinner3, spinner4;
    public final List list1, list2, list3;
    public final CheckBox checkBox;

    public MainActivityDialogClickListener(MainActivity activity, Spinner spinner1, List list1, Spinner spinner2, List list2, Spinner spinner3, List list3, Spinner spinner4, CheckBox checkBox) {
        this.activity = activity;
        this.spinner1 = spinner1;
        this.list1 = list1;
        this.spinner2 = spinner2;
        this.list2 = list2;
        this.spinner3 = spinner3;
        this.list3 = list3;
        this.spinner4 = spinner4;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the captured views and lists to MainActivity unchanged.
        activity.saveAdvancedFilters(spinner1, list1, spinner2, list2, spinner3, list3, spinner4, checkBox);
    }
}

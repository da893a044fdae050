/*
 * Click listener for the advanced-filter dialog that holds the dialog's spinners, their choice
 * lists and the dedupe checkbox. When a dialog button fires, it passes all of them to
 * MainActivity.saveAdvancedFilters.
 */
package com.ralrevio.player;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.List;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Spinner yearSpinner, genreSpinner, languageSpinner, ratingSpinner;
    public final List yearChoices, genreChoices, languageChoices;
    public final CheckBox dedupe;

    public MainActivityDialogClickListener(MainActivity activity, Spinner yearSpinner, List yearChoices, Spinner genreSpinner, List genreChoices, Spinner languageSpinner, List languageChoices, Spinner ratingSpinner, CheckBox dedupe) {
        this.activity = activity;
        this.yearSpinner = yearSpinner;
        this.yearChoices = yearChoices;
        this.genreSpinner = genreSpinner;
        this.genreChoices = genreChoices;
        this.languageSpinner = languageSpinner;
        this.languageChoices = languageChoices;
        this.ratingSpinner = ratingSpinner;
        this.dedupe = dedupe;
    }

    /**
     * Both dialog and which are ignored, so every button this listener is attached to saves the
     * filters. The rating spinner and the checkbox have no choice list, unlike the year, genre and
     * language spinners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the captured views and lists to MainActivity unchanged.
        activity.saveAdvancedFilters(yearSpinner, yearChoices, genreSpinner, genreChoices, languageSpinner, languageChoices, ratingSpinner, dedupe);
    }
}

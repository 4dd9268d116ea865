/*
 * Presentation that fills the display it was built for with the activity_secondary_display layout
 * once the dialog is created; the caller chooses the display and shows it.
 */
package com.renrario.thee.presentation;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

/**
 * Presentation shown on a second screen (the customer display).
 */
class SecondaryDisplay extends Presentation {

    SecondaryDisplay(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_display);
    }
}

package com.elrerel.fotolux.mainClasses;

import android.graphics.Typeface;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;

/**
 * The app's model: the shared state of BaseModel, with the app's typeface and language.
 */
public class SnappicModel extends BaseModel {

    /**
     * Gives the view the app's typeface, one that the system has.
     */
    public static void setFont(TextView view) {
        view.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * The text in the app's language. The app holds only its Dutch texts, so they stay as they are.
     */
    public static String translate(String tekst) {
        return tekst;
    }
}

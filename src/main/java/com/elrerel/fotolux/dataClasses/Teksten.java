package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A text of the app, a title and its text, looked up by number.
 */
public class Teksten extends BaseObject {

    public Teksten() {
        super("teksten", "tekstid");
    }

    public String getTitel() {
        return getString("titel");
    }

    public String getTekst() {
        return getString("tekst");
    }
}

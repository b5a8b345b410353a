/*
 * Maps a formaat row keyed by formaatid to its description, null when absent.
 */
package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A print format for photos.
 */
public class Formaat extends BaseObject {

    public Formaat() {
        super("formaat", "formaatid");
    }

    public String getOmschrijving() {
        return getString("omschrijving");
    }
}

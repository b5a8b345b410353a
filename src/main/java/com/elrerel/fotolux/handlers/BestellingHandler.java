package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.fotolux.dataClasses.Bestelling;

import java.util.ArrayList;

/**
 * The orders of the app.
 */
public class BestellingHandler extends BaseHandler {

    public BestellingHandler() {
        super(Bestelling.class);
    }

    /**
     * The newest order of this kind that is new, awaits payment or is uploaded, or null.
     */
    public Bestelling getBestellingMetStatusNieuwOpenstaandeBetalingGeupload(String soort) {
        ArrayList<BaseObject> bestellingen = zoek("soort = ? AND status IN (?, ?, ?)", soort, "STATUS_NIEUW", "STATUS_OPENSTAANDE_BETALING", "STATUS_GEUPLOAD");
        return bestellingen.isEmpty() ? null : (Bestelling) bestellingen.get(bestellingen.size() - 1);
    }
}

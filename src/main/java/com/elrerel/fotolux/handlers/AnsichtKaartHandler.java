package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.fotolux.dataClasses.AnsichtKaart;

import java.util.ArrayList;

/**
 * The postcards of an order.
 */
public class AnsichtKaartHandler extends BaseHandler {

    public AnsichtKaartHandler(int bestellingID) {
        super(AnsichtKaart.class, "bestellingid", bestellingID);
    }

    /**
     * The order's postcard, or null when it has none.
     */
    public AnsichtKaart getAnsichtKaart() {
        ArrayList<BaseObject> kaarten = getAllObjects();
        return kaarten.isEmpty() ? null : (AnsichtKaart) kaarten.get(0);
    }
}

package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.fotolux.dataClasses.WanddecoratieRegel;

import java.util.ArrayList;

/**
 * The lines of a wall decoration order.
 */
public class WanddecoratieRegelHandler extends BaseHandler {

    public WanddecoratieRegelHandler(int bestellingID) {
        super(WanddecoratieRegel.class, "bestellingid", bestellingID);
    }

    /**
     * The line to which the order server gave this veldid, or null.
     */
    public WanddecoratieRegel getWanddecoratieRegelViaVeldId(int veldid) {
        ArrayList<BaseObject> regels = zoek("veldid = ?", String.valueOf(veldid));
        return regels.isEmpty() ? null : (WanddecoratieRegel) regels.get(0);
    }
}

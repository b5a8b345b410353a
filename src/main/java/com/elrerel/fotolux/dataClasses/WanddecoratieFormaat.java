package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A format of a wall decoration version, with its id on the order server.
 */
public class WanddecoratieFormaat extends BaseObject {

    public WanddecoratieFormaat() {
        super("wanddecoratieformaat", "formaatid");
    }

    public int getSnappic_wd_producten_formatenid() {
        return getInt("snappic_wd_producten_formatenid");
    }
}

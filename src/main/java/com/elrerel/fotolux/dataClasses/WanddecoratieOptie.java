package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * An option for wall decoration, with its id on the order server.
 */
public class WanddecoratieOptie extends BaseObject {

    public WanddecoratieOptie() {
        super("wanddecoratieoptie", "optieid");
    }

    public int getSnappic_wd_optiesid() {
        return getInt("snappic_wd_optiesid");
    }
}

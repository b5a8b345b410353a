package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A hanging system for wall decoration, with its id on the order server.
 */
public class WanddecoratieOphangsysteem extends BaseObject {

    public WanddecoratieOphangsysteem() {
        super("wanddecoratieophangsysteem", "ophangsysteemid");
    }

    public int getSnappic_wd_ophangsystemenid() {
        return getInt("snappic_wd_ophangsystemenid");
    }
}

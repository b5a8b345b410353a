package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A material for wall decoration, with its id on the order server.
 */
public class WanddecoratieMateriaal extends BaseObject {

    public WanddecoratieMateriaal() {
        super("wanddecoratiemateriaal", "materiaalid");
    }

    public int getSnappic_wd_materialenid() {
        return getInt("snappic_wd_materialenid");
    }
}

package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A version of a wall decoration product, with its id on the order server.
 */
public class WanddecoratieUitvoering extends BaseObject {

    public WanddecoratieUitvoering() {
        super("wanddecoratieuitvoering", "uitvoeringid");
    }

    public int getSnappic_wd_producten_uitvoeringenid() {
        return getInt("snappic_wd_producten_uitvoeringenid");
    }
}

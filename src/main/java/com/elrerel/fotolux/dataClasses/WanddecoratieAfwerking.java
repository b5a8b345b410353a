package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A finish for wall decoration, with its id on the order server.
 */
public class WanddecoratieAfwerking extends BaseObject {

    public WanddecoratieAfwerking() {
        super("wanddecoratieafwerking", "afwerkingid");
    }

    public int getSnappic_wd_afwerkingenid() {
        return getInt("snappic_wd_afwerkingenid");
    }
}

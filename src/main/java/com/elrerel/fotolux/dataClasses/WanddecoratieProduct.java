package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A wall decoration product, with its id on the order server.
 */
public class WanddecoratieProduct extends BaseObject {

    public WanddecoratieProduct() {
        super("wanddecoratieproduct", "productid");
    }

    public int getSnappic_wd_productenid() {
        return getInt("snappic_wd_productenid");
    }
}

package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * An order: its kind, its status and its id on the order server. Its key is also its getBestellingID().
 */
public class Bestelling extends BaseObject {

    public Bestelling() {
        super("bestelling", "bestellingid");
    }

    public int getBestellingID() {
        return getInt("bestellingid");
    }

    public String getSnappic_bestellingenid() {
        return getString("snappic_bestellingenid");
    }

    public String getSoort() {
        return getString("soort");
    }

    public String getStatus() {
        return getString("status");
    }

    public void setStatus(String status) {
        set("status", status);
    }

    public void setIsAanHetUploaden(boolean isaanhetuploaden) {
        set("isaanhetuploaden", isaanhetuploaden);
    }
}

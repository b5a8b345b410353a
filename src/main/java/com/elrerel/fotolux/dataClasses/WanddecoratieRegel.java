/*
 * Maps a row of wanddecoratieregel, keyed by appid, to one line's choices: the local ids of its
 * material, product, version, format, design, hanging system and finish, plus its options,
 * orientation, count, lines and frame colour as stored.
 */
package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A line of a wall decoration order, with the local ids of its choices and the veldid the order server gave it.
 */
public class WanddecoratieRegel extends BaseObject {

    public WanddecoratieRegel() {
        super("wanddecoratieregel", "appid");
    }

    public int getAppid() {
        return getInt("appid");
    }

    /**
     * Reads 0 while no veldid has been loaded or set.
     */
    public int getVeldid() {
        return getInt("veldid");
    }

    /**
     * Records the change; saveDataToDatabase then writes it to the row with this appid, after
     * which WanddecoratieRegelHandler can find the line by this veldid.
     */
    public void setVeldid(int veldid) {
        set("veldid", veldid);
    }

    public int getMateriaalid() {
        return getInt("materiaalid");
    }

    public int getProductid() {
        return getInt("productid");
    }

    public int getUitvoeringid() {
        return getInt("uitvoeringid");
    }

    public int getFormaatid() {
        return getInt("formaatid");
    }

    public int getOntwerpid() {
        return getInt("ontwerpid");
    }

    public int getOphangsysteemid() {
        return getInt("ophangsysteemid");
    }

    public int getAfwerkingid() {
        return getInt("afwerkingid");
    }

    public String getOpties() {
        return getString("opties");
    }

    public String getOrientatie() {
        return getString("orientatie");
    }

    public int getAantal() {
        return getInt("aantal");
    }

    public int getLijnen() {
        return getInt("lijnen");
    }

    public String getKleurKader() {
        return getString("kleurkader");
    }
}

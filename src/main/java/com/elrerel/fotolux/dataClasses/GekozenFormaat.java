package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A format chosen for a photo, how many prints of it and its crop.
 */
public class GekozenFormaat extends BaseObject {

    public GekozenFormaat() {
        super("gekozenformaat", "appformaatid");
    }

    public int getAppformaatid() {
        return getInt("appformaatid");
    }

    public int getFormaatID() {
        return getInt("formaatid");
    }

    public int getAantal() {
        return getInt("aantal");
    }

    public boolean isUitsnede() {
        return getBoolean("uitsnede");
    }

    public int getOffsetx() {
        return getInt("offsetx");
    }

    public int getOffsety() {
        return getInt("offsety");
    }

    public int getBreedteUitsnede() {
        return getInt("breedteuitsnede");
    }

    public int getHoogteUitsnede() {
        return getInt("hoogteuitsnede");
    }
}

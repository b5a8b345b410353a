package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A photo at a position of a wall decoration line; its kindid is the line's id.
 */
public class WanddecoratieRegelFotoPositie extends BaseObject {

    public WanddecoratieRegelFotoPositie() {
        super("wanddecoratieregelfotopositie", "fotopositieid");
    }

    public int getKindid() {
        return getInt("kindid");
    }

    public int getPositie() {
        return getInt("positie");
    }

    public String getAfbeeldingLocatie() {
        return getString("afbeeldinglocatie");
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

    public void setGeupload(boolean geupload) {
        set("geupload", geupload);
    }
}

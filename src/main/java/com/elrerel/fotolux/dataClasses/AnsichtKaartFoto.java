package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A photo on a postcard at a position, with its crop.
 */
public class AnsichtKaartFoto extends BaseObject {

    public AnsichtKaartFoto() {
        super("ansichtkaartfoto", "appansichtkaartfotoid");
    }

    public int getAppansichtkaartfotoid() {
        return getInt("appansichtkaartfotoid");
    }

    public int getAppansichtkaartid() {
        return getInt("appansichtkaartid");
    }

    public int getPositie() {
        return getInt("positie");
    }

    public String getData() {
        return getString("data");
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

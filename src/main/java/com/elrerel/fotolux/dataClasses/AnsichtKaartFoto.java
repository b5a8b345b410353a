/*
 * Maps a row of ansichtkaartfoto, keyed by appansichtkaartfotoid, adding the postcard id, position
 * and photo data to the crop getters of UitsnedeObject.
 */
package com.elrerel.fotolux.dataClasses;

/**
 * A photo on a postcard at a position, with its crop.
 */
public class AnsichtKaartFoto extends UitsnedeObject {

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

    /**
     * Stored as 1 or 0 and written only on the next save.
     */
    public void setGeupload(boolean geupload) {
        set("geupload", geupload);
    }
}

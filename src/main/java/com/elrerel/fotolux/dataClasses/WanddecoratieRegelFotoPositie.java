package com.elrerel.fotolux.dataClasses;

/**
 * A photo at a position of a wall decoration line; its kindid is the line's id.
 */
public class WanddecoratieRegelFotoPositie extends UitsnedeObject {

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

    public void setGeupload(boolean geupload) {
        set("geupload", geupload);
    }
}

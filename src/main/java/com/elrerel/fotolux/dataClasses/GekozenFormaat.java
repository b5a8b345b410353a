package com.elrerel.fotolux.dataClasses;

/**
 * A format chosen for a photo, how many prints of it and its crop.
 */
public class GekozenFormaat extends UitsnedeObject {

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
}

package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A photo chosen for a photo order: its file, its original size and whether it is uploaded.
 */
public class GekozenFoto extends BaseObject {

    public GekozenFoto() {
        super("gekozenfoto", "appfotoid");
    }

    public int getAppfotoid() {
        return getInt("appfotoid");
    }

    public String getData() {
        return getString("data");
    }

    public int getOrgineleBreedte() {
        return getInt("orginelebreedte");
    }

    public void setOrgineleBreedte(int orginelebreedte) {
        set("orginelebreedte", orginelebreedte);
    }

    public void setOrgineleHoogte(int orginelehoogte) {
        set("orginelehoogte", orginelehoogte);
    }

    public boolean isGeupload() {
        return getBoolean("geupload");
    }

    public void setGeupload(boolean geupload) {
        set("geupload", geupload);
    }
}

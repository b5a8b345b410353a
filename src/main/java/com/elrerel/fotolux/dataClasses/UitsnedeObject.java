package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A row with a crop: whether it is cropped, the crop's offsets and its size.
 */
public abstract class UitsnedeObject extends BaseObject {

    protected UitsnedeObject(String tabel, String sleutel) {
        super(tabel, sleutel);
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

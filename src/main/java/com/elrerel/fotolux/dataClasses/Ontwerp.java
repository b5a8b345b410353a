package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A design for wall decoration, with its id on the order server.
 */
public class Ontwerp extends BaseObject {

    public Ontwerp() {
        super("ontwerp", "ontwerpid");
    }

    public int getSnappic_ontwerpenid() {
        return getInt("snappic_ontwerpenid");
    }
}

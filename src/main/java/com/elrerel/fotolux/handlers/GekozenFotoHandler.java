/*
 * Reads the gekozenfoto rows of one order, matched on bestellingid and ordered by appfotoid.
 */
package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.GekozenFoto;

/**
 * The photos of a photo order.
 */
public class GekozenFotoHandler extends BaseHandler {

    public GekozenFotoHandler(int bestellingID) {
        super(GekozenFoto.class, "bestellingid", bestellingID);
    }
}

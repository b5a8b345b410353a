/*
 * Reads the gekozenformaat rows whose appfotoid equals the given photo id, ordered by
 * appformaatid.
 */
package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.GekozenFormaat;

/**
 * The formats chosen for a photo.
 */
public class GekozenFormaatHandler extends BaseHandler {

    public GekozenFormaatHandler(int appfotoid) {
        super(GekozenFormaat.class, "appfotoid", appfotoid);
    }
}

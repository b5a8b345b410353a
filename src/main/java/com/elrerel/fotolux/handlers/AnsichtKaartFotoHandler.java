/*
 * Reads only the ansichtkaartfoto rows whose appansichtkaartid matches the given id, ordered by
 * appansichtkaartfotoid.
 */
package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.AnsichtKaartFoto;

/**
 * The photos of a postcard.
 */
public class AnsichtKaartFotoHandler extends BaseHandler {

    public AnsichtKaartFotoHandler(int appansichtkaartid) {
        super(AnsichtKaartFoto.class, "appansichtkaartid", appansichtkaartid);
    }
}

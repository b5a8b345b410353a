/*
 * Reads the delivery addresses whose appansichtkaartid equals the given postcard id, ordered by
 * afleveradresid.
 */
package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.AnsichtKaartAfleveradres;

/**
 * The delivery addresses of a postcard.
 */
public class AnsichtKaartAfleveradresHandler extends BaseHandler {

    public AnsichtKaartAfleveradresHandler(int appansichtkaartid) {
        super(AnsichtKaartAfleveradres.class, "appansichtkaartid", appansichtkaartid);
    }
}

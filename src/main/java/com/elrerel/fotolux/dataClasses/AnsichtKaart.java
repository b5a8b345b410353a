package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * A postcard of an order: its soort, design text and the colour resources of its frame and text.
 */
public class AnsichtKaart extends BaseObject {

    public AnsichtKaart() {
        super("ansichtkaart", "appansichtkaartid");
    }

    public int getAppansichtkaartid() {
        return getInt("appansichtkaartid");
    }

    public int getSoort() {
        return getInt("soort");
    }

    public String getTekst() {
        return getString("tekst");
    }

    public int getKleurKader() {
        return getInt("kleurkader");
    }

    public int getKleurTekst() {
        return getInt("kleurtekst");
    }
}

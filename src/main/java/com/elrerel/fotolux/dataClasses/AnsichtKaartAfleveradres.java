/*
 * Maps a row of ansichtkaartafleveradres, keyed by afleveradresid, to read-only getters for a
 * recipient's name, street, house number, postcode, place, country and personal text. Each getter
 * returns null when its column is absent from the loaded row.
 */
package com.elrerel.fotolux.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

/**
 * An address a postcard is sent to, with its personal text.
 */
public class AnsichtKaartAfleveradres extends BaseObject {

    public AnsichtKaartAfleveradres() {
        super("ansichtkaartafleveradres", "afleveradresid");
    }

    public String getNaam() {
        return getString("naam");
    }

    public String getAdres() {
        return getString("adres");
    }

    public String getHuisnummer() {
        return getString("huisnummer");
    }

    public String getPostcode() {
        return getString("postcode");
    }

    public String getPlaats() {
        return getString("plaats");
    }

    public String getLand() {
        return getString("land");
    }

    public String getPersoonlijkeTekst() {
        return getString("persoonlijketekst");
    }
}

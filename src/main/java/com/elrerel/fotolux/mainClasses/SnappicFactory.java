/*
 * Builds a new handler on every call and keeps none, so callers never share a handler instance.
 * Lookup tables get a BaseHandler over their data class alone. Child rows get a dedicated handler
 * built from the id of the row they belong to. The two wanddecoratie lookups get a BaseHandler
 * limited by a column name and value, and RegelsTest shows that limit hiding the rows of another
 * parent.
 */
package com.elrerel.fotolux.mainClasses;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.Formaat;
import com.elrerel.fotolux.dataClasses.Ontwerp;
import com.elrerel.fotolux.dataClasses.Teksten;
import com.elrerel.fotolux.dataClasses.WanddecoratieAfwerking;
import com.elrerel.fotolux.dataClasses.WanddecoratieFormaat;
import com.elrerel.fotolux.dataClasses.WanddecoratieMateriaal;
import com.elrerel.fotolux.dataClasses.WanddecoratieOphangsysteem;
import com.elrerel.fotolux.dataClasses.WanddecoratieOptie;
import com.elrerel.fotolux.dataClasses.WanddecoratieProduct;
import com.elrerel.fotolux.dataClasses.WanddecoratieUitvoering;
import com.elrerel.fotolux.handlers.AnsichtKaartFotoHandler;
import com.elrerel.fotolux.handlers.AnsichtKaartHandler;
import com.elrerel.fotolux.handlers.BestellingHandler;
import com.elrerel.fotolux.handlers.GekozenFormaatHandler;
import com.elrerel.fotolux.handlers.GekozenFotoHandler;
import com.elrerel.fotolux.handlers.WanddecoratieRegelFotoPositieHandler;
import com.elrerel.fotolux.handlers.WanddecoratieRegelHandler;

/**
 * Hands out the handlers of the app's data, each for the parent id it is given.
 */
public class SnappicFactory {

    /**
     * No column filter, so every Teksten row is in reach; FotosUploadenActivityTest fills ids 5,
     * 16 and 31 there.
     */
    public static BaseHandler getTekstenHandler() {
        return new BaseHandler(Teksten.class);
    }

    public static BestellingHandler getBestellingHandler() {
        return new BestellingHandler();
    }

    /**
     * The id is the order's bestellingid: RegelsTest expects getGekozenFotoHandler(1) to find
     * photos 1 and 3 but not photo 2, which belongs to order 2.
     */
    public static GekozenFotoHandler getGekozenFotoHandler(int bestellingID) {
        return new GekozenFotoHandler(bestellingID);
    }

    /**
     * Keyed by a photo's appfotoid rather than by order, so the formats are read one photo at a
     * time.
     */
    public static GekozenFormaatHandler getGekozenFormaatHandler(int appfotoid) {
        return new GekozenFormaatHandler(appfotoid);
    }

    public static BaseHandler getFormaatHandler() {
        return new BaseHandler(Formaat.class);
    }

    public static AnsichtKaartHandler getAnsichtKaartHandler(int bestellingID) {
        return new AnsichtKaartHandler(bestellingID);
    }

    public static AnsichtKaartFotoHandler getAnsichtKaartFotoHandler(int appansichtkaartid) {
        return new AnsichtKaartFotoHandler(appansichtkaartid);
    }

    public static WanddecoratieRegelHandler getWanddecoratieRegelHandler(int bestellingID) {
        return new WanddecoratieRegelHandler(bestellingID);
    }

    /**
     * kindid is the appid of a wanddecoratieregel row, so the positions of other rules stay out of
     * reach.
     */
    public static WanddecoratieRegelFotoPositieHandler getWanddecoratieRegelFotoPositieHandler(int kindid) {
        return new WanddecoratieRegelFotoPositieHandler(kindid);
    }

    /**
     * Only rows whose productid column equals the argument are found: uitvoering 4, of product 9,
     * is not found through productid 2.
     */
    public static BaseHandler getWanddecoratieUitvoeringHandler(int productid) {
        return new BaseHandler(WanddecoratieUitvoering.class, "productid", productid);
    }

    /**
     * The same kind of filter on uitvoeringid: formaat 6, of uitvoering 4, is hidden from the
     * handler for uitvoering 3.
     */
    public static BaseHandler getWanddecoratieFormaatHandler(int uitvoeringid) {
        return new BaseHandler(WanddecoratieFormaat.class, "uitvoeringid", uitvoeringid);
    }

    public static BaseHandler getWanddecoratieMateriaalHandler() {
        return new BaseHandler(WanddecoratieMateriaal.class);
    }

    public static BaseHandler getWanddecoratieProductHandler() {
        return new BaseHandler(WanddecoratieProduct.class);
    }

    public static BaseHandler getOntwerpHandler() {
        return new BaseHandler(Ontwerp.class);
    }

    public static BaseHandler getWanddecoratieOphangsysteemHandler() {
        return new BaseHandler(WanddecoratieOphangsysteem.class);
    }

    public static BaseHandler getWanddecoratieAfwerkingHandler() {
        return new BaseHandler(WanddecoratieAfwerking.class);
    }

    public static BaseHandler getWanddecoratieOptieHandler() {
        return new BaseHandler(WanddecoratieOptie.class);
    }
}

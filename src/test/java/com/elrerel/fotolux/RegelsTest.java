/*
 * Checks, against the same app database, the rules the upload jobs rely on: which order is found,
 * which rows each handler sees, how saving writes, and how replies and connection failures reach
 * listeners. sql and waarde come from FotosUploadenActivityTest. Each test first sets a fresh
 * activity on BaseModel. The listener turns every reply and every no-connection notice into one
 * line in gehoord, so a test can compare the whole sequence at once.
 */
package com.elrerel.fotolux;

import static com.elrerel.fotolux.FotosUploadenActivityTest.sql;
import static com.elrerel.fotolux.FotosUploadenActivityTest.waarde;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.callCollector.CallCollectorListener;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.fotolux.dataClasses.Bestelling;
import com.elrerel.fotolux.dataClasses.WanddecoratieRegel;
import com.elrerel.fotolux.mainClasses.SnappicFactory;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the upload jobs rest on: the order lookup, the handlers' parents, saving, and how the
 * order server's replies reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class RegelsTest {

    private final List<String> gehoord = new ArrayList<String>();

    /**
     * A reply becomes "action status data". A failed connection becomes the fixed line "geen
     * verbinding".
     */
    private final CallCollectorListener listener = new CallCollectorListener() {
        @Override
        public void onActionResponse(String action, String responseObject, Object data) {
            gehoord.add(action + " " + responseObject + " " + data);
        }

        @Override
        public void noInternetConnection() {
            gehoord.add("geen verbinding");
        }
    };

    @Before
    public void setUp() {
        BaseModel.setActivity(Robolectric.buildActivity(Activity.class).create().get());
    }

    /**
     * Reduces loaded objects to their ids, in the order the handler returned them.
     */
    private static List<Integer> ids(List<BaseObject> objecten) {
        List<Integer> ids = new ArrayList<Integer>();
        for (BaseObject object : objecten) ids.add(object.getID());
        return ids;
    }

    @Test
    public void bestellingOpzoeken_nieuwsteVanDeSoortMetStatusNieuwOpenstaandOfGeupload() {
        sql("INSERT INTO bestelling (bestellingid, soort, status) VALUES (1, 'SOORT_BESTELLING_FOTOS', 'STATUS_NIEUW'),"
                + " (2, 'SOORT_BESTELLING_FOTOS', 'STATUS_OPENSTAANDE_BETALING'), (3, 'SOORT_BESTELLING_FOTOS', 'STATUS_BETAALD'),"
                + " (4, 'SOORT_BESTELLING_ANSICHTKAART', 'STATUS_GEUPLOAD'), (5, 'SOORT_BESTELLING_WANDDECORATIE', 'STATUS_BETAALD')");
        // Orders 1 and 2 both match, and 2, the higher id, is expected. Order 3 is paid and
        // excluded. A GEUPLOAD order still counts, and the wanddecoratie kind, with only a paid
        // order, gives null.
        assertEquals(2, SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload("SOORT_BESTELLING_FOTOS").getBestellingID());
        assertEquals(4, SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload("SOORT_BESTELLING_ANSICHTKAART").getID());
        assertNull(SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload("SOORT_BESTELLING_WANDDECORATIE"));
    }

    @Test
    public void handlers_vindenAlleenDeRijenVanHunOuder() {
        sql("INSERT INTO gekozenfoto (appfotoid, bestellingid) VALUES (1, 1), (2, 2), (3, 1)");
        sql("INSERT INTO gekozenformaat (appformaatid, appfotoid) VALUES (10, 1), (11, 3)");
        sql("INSERT INTO ansichtkaart (appansichtkaartid, bestellingid) VALUES (7, 2)");
        sql("INSERT INTO ansichtkaartfoto (appansichtkaartfotoid, appansichtkaartid) VALUES (71, 7), (81, 8)");
        sql("INSERT INTO ansichtkaartafleveradres (afleveradresid, appansichtkaartid) VALUES (1, 8)");
        sql("INSERT INTO wanddecoratieregel (appid, bestellingid, veldid) VALUES (11, 1, 500), (12, 2, 501)");
        sql("INSERT INTO wanddecoratieregelfotopositie (fotopositieid, kindid) VALUES (31, 11), (32, 12)");
        sql("INSERT INTO wanddecoratieuitvoering (uitvoeringid, productid) VALUES (3, 2), (4, 9)");
        sql("INSERT INTO wanddecoratieformaat (formaatid, uitvoeringid) VALUES (5, 3), (6, 4)");

        assertEquals(List.of(1, 3), ids(SnappicFactory.getGekozenFotoHandler(1).getAllObjects()));
        // Photo 2 exists but belongs to order 2, so the handler for order 1 returns null rather
        // than another parent's row.
        assertNull(SnappicFactory.getGekozenFotoHandler(1).getObjectByID(2));
        assertEquals(List.of(11), ids(SnappicFactory.getGekozenFormaatHandler(3).getAllObjects()));
        assertNull(SnappicFactory.getAnsichtKaartHandler(1).getAnsichtKaart());
        assertEquals(7, SnappicFactory.getAnsichtKaartHandler(2).getAnsichtKaart().getAppansichtkaartid());
        assertEquals(List.of(71), ids(SnappicFactory.getAnsichtKaartFotoHandler(7).getAllObjects()));
        // The only address row belongs to card 8, so card 7's handler finds none.
        assertTrue(new com.elrerel.fotolux.handlers.AnsichtKaartAfleveradresHandler(7).getAllObjects().isEmpty());
        assertEquals(11, SnappicFactory.getWanddecoratieRegelHandler(1).getWanddecoratieRegelViaVeldId(500).getID());
        // veldid 501 exists, but on a rule of order 2, so the lookup through order 1 gives null.
        assertNull(SnappicFactory.getWanddecoratieRegelHandler(1).getWanddecoratieRegelViaVeldId(501));
        assertEquals(List.of(32), ids(SnappicFactory.getWanddecoratieRegelFotoPositieHandler(12).getAllObjects()));
        assertNull(SnappicFactory.getWanddecoratieUitvoeringHandler(2).getObjectByID(4));
        assertNull(SnappicFactory.getWanddecoratieFormaatHandler(3).getObjectByID(6));
    }

    @Test
    public void opslaan_schrijftGewijzigdeWaardenEnGeforceerdDeHeleRij() {
        sql("INSERT INTO bestelling (bestellingid, soort, status) VALUES (1, 'SOORT_BESTELLING_FOTOS', 'STATUS_NIEUW')");
        sql("INSERT INTO wanddecoratieregel (appid, bestellingid, orientatie) VALUES (11, 1, 'staand')");
        Bestelling bestelling = SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload("SOORT_BESTELLING_FOTOS");
        WanddecoratieRegel regel = (WanddecoratieRegel) SnappicFactory.getWanddecoratieRegelHandler(1).getObjectByID(11);
        // The row is changed behind the loaded object's back.
        sql("UPDATE wanddecoratieregel SET orientatie = 'liggend'");
        // A save with nothing changed must leave the outside change in place. After setVeldid,
        // only veldid is expected to be written, so 'liggend' survives.
        regel.saveDataToDatabase();
        regel.setVeldid(600);
        regel.saveDataToDatabase();
        assertEquals("liggend 600", waarde("SELECT orientatie || ' ' || veldid FROM wanddecoratieregel"));

        sql("DELETE FROM bestelling");
        bestelling.setIsAanHetUploaden(true);
        // The forced save writes the whole row, and the deleted order comes back with its kind,
        // status and the new upload flag.
        bestelling.saveDataToDatabaseForced();
        assertEquals("SOORT_BESTELLING_FOTOS STATUS_NIEUW 1", waarde("SELECT soort || ' ' || status || ' ' || isaanhetuploaden FROM bestelling WHERE bestellingid = 1"));
    }

    @Test
    public void antwoorden_bereikenElkeListenerTotDieZichAfmeldt() throws Exception {
        CallCollectorActionRunnable runnable = new CallCollectorActionRunnable(null);
        CallCollector.addCallCollectorListener(listener);
        // Added twice, yet each reply is expected to be heard only once.
        CallCollector.addCallCollectorListener(listener);
        runnable.parseReceivedData("{\"action\":\"ACTIE_X\",\"status\":\"ok\",\"data\":{\"fotoid\":3}}");
        runnable.parseReceivedData("{\"action\":\"ACTIE_Y\",\"status\":\"geen afbeelding\"}");
        // Text that is not JSON produces no call at all.
        runnable.parseReceivedData("<html>fout</html>");
        CallCollector.removeCallCollectorListener(listener);
        // After one removal the listener hears nothing more.
        runnable.parseReceivedData("{\"action\":\"ACTIE_Z\",\"status\":\"ok\"}");
        // A reply without data is expected to be passed on as {}.
        assertEquals(List.of("ACTIE_X ok {\"fotoid\":3}", "ACTIE_Y geen afbeelding {}"), gehoord);
    }

    @Test
    public void actieZonderServer_meldtGeenVerbindingOpDeHoofdthread() throws Exception {
        int poort;
        try (ServerSocket vrij = new ServerSocket(0)) {
            // The port is free once this socket is closed, so nothing listens on it during the
            // call.
            poort = vrij.getLocalPort();
        }
        System.setProperty(CallCollector.SERVER_ADRES_INSTELLING, "http://127.0.0.1:" + poort + "/appdata/requestHandler.php");
        CallCollector.addCallCollectorListener(listener);
        try {
            CallCollector.addAction("ACTIE_UPDATE_STATUS_BESTELLING", new HashMap<String, Object>(), 0, true);
            long einde = System.currentTimeMillis() + 10000;
            while (gehoord.isEmpty() && System.currentTimeMillis() < einde) {
                // Idling the main looper lets the no-connection notice be delivered there. The
                // loop stops after 10 s and leaves the check to the assertion.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Removed in finally, so the registered listener never reaches another test.
            CallCollector.removeCallCollectorListener(listener);
        }
        assertEquals(List.of("geen verbinding"), gehoord);
    }
}

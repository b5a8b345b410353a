/*
 * Drives FotosUploadenActivity through Robolectric against a local HTTP server from BestelServer.
 * The tests read what that server stored under serverMap/B-100, the order's
 * snappic_bestellingenid. Each test fills the app database with one order, its rows and PNG files
 * made on the spot, then starts the screen. The AsyncTask jobs the screen starts are caught in a
 * queue, and wachtTot runs them on real threads while idling the main looper, until the server
 * holds a status file and a next activity was started. setUp must come before any database call,
 * and tearDown takes the screen back down in lifecycle order.
 */
package com.elrerel.fotolux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import orderserver.BestelServer;

/**
 * The jobs of the upload screen, started as the app starts it, against the order server's
 * stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FotosUploadenActivityTest {

    /**
     * Recreated for each test and deleted afterwards, so images and the server folder never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder map = new TemporaryFolder();

    private HttpServer server;
    private File serverMap;
    /**
     * Stays null until start is called; tearDown checks this.
     */
    private ActivityController<FotosUploadenActivity> scherm;
    /**
     * True while the activity is resumed, so tearDown calls pause only when it still belongs in
     * the pause, stop, destroy order.
     */
    private boolean hervat;
    /** The screen's upload tasks wait here until a test lets them run on threads of their own. */
    private final ConcurrentLinkedQueue<Runnable> taken = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Every thread started for a queued task, kept so wachtOpTaken can wait until all of them have
     * ended.
     */
    private final List<Thread> draden = new ArrayList<Thread>();

    @Before
    public void setUp() throws IOException {
        serverMap = map.newFolder("server");
        // Port 0 lets the system choose a free port, which the next line reads back from the
        // server's address.
        server = BestelServer.start(0, serverMap);
        // Tests that change this address either set it back themselves or rely on the next setUp
        // resetting it.
        System.setProperty(CallCollector.SERVER_ADRES_INSTELLING, "http://127.0.0.1:" + server.getAddress().getPort() + "/appdata/requestHandler.php");
        // Executed AsyncTasks are only added to taken and do not run. This lets a test count them
        // (551), run one by hand (574), or start them through wachtTot.
        ShadowPausedAsyncTask.overrideExecutor(taken::add);
        // Must come before the insert below, because sql and waarde both go through
        // BaseModel.getDatabase().
        BaseModel.setActivity(Robolectric.buildActivity(Activity.class).create().get());
        // Ids 5, 16 and 31 are the texts the tests expect: the title and text on opening, the
        // iDeal dialog, and the retry question. Doubled quotes escape the apostrophe in SQL.
        sql("INSERT INTO teksten VALUES (5, 'Foto''s uploaden', 'Je foto''s worden verstuurd.'), (16, 'iDeal', 'Je betaling is ontvangen.'), (31, 'Mislukt', 'Opnieuw proberen?')");
    }

    @After
    public void tearDown() {
        if (null != scherm) {
            if (hervat) scherm.pause();
            scherm.stop().destroy();
        }
        server.stop(0);
    }

    /**
     * The varargs are bound as SQL parameters, one for each ?, so file paths and resource ids need
     * no quoting.
     */
    static void sql(String opdracht, Object... waarden) {
        BaseModel.getDatabase().execSQL(opdracht, waarden);
    }

    /**
     * Returns the first column of the first row as a string, and null when there are no rows. SUM
     * and numeric columns therefore come back as text such as "2". The cursor is closed by
     * try-with-resources.
     */
    static String waarde(String vraag, String... argumenten) {
        try (Cursor cursor = BaseModel.getDatabase().rawQuery(vraag, argumenten)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Writes a PNG of the given size into the temporary root. Its bytes are later compared with
     * what the server stored, and groot.png's 300 by 200 is checked against the original
     * dimensions saved after upload.
     */
    File afbeelding(String naam, int breedte, int hoogte) throws IOException {
        File bestand = new File(map.getRoot(), naam);
        BufferedImage beeld = new BufferedImage(breedte, hoogte, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < breedte; x++) {
            for (int y = 0; y < hoogte; y++) beeld.setRGB(x, y, (x * 31 + y * 17) * 0x9E3779B1);
        }
        ImageIO.write(beeld, "png", bestand);
        return bestand;
    }

    /**
     * setup() takes the activity through create, start and resume, then it gets window focus. The
     * iDealMelding key is only added when true, so otherwise the intent has no such extra at all.
     */
    private void start(String soort, boolean iDealMelding) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("BESTELLING_SOORT", soort);
        if (iDealMelding) intent.putExtra("iDealMelding", true);
        scherm = Robolectric.buildActivity(FotosUploadenActivity.class, intent).setup().windowFocusChanged(true);
        hervat = true;
    }

    private void pauzeer() {
        scherm.pause();
        hervat = false;
    }

    private void hervat() {
        scherm.resume();
        hervat = true;
    }

    /** Runs the main looper, and the upload tasks on threads of their own, until done or 20 s. */
    private void wachtTot(BooleanSupplier klaar) throws InterruptedException {
        long einde = System.currentTimeMillis() + 20000;
        while (!klaar.getAsBoolean()) {
            assertTrue("time limit passed", System.currentTimeMillis() < einde);
            for (Runnable taak; null != (taak = taken.poll()); ) {
                Thread draad = new Thread(taak);
                draden.add(draad);
                draad.start();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void wachtOpTaken() throws InterruptedException {
        // Done only when nothing is queued and every started thread has ended. The extra idle then
        // handles whatever the last thread posted after the condition was checked.
        wachtTot(() -> taken.isEmpty() && draden.stream().noneMatch(Thread::isAlive));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent volgendScherm() {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one, or null.
        return shadowOf(scherm.get()).getNextStartedActivity();
    }

    private String voortgang() {
        return ((TextView) scherm.get().findViewById(R.id.progressPercentage)).getText().toString();
    }

    private String status() {
        // Order 1 is the only order bestelling() ever inserts.
        return waarde("SELECT status FROM bestelling WHERE bestellingid = 1");
    }

    private File opServer(String naam) {
        // The folder name matches the 'B-100' that bestelling() stores as snappic_bestellingenid.
        return new File(new File(serverMap, "B-100"), naam);
    }

    /**
     * Loads naam.properties from the order's server folder, which holds the fields sent with the
     * upload of that name.
     */
    private Properties velden(String naam) throws IOException {
        Properties velden = new Properties();
        try (FileInputStream in = new FileInputStream(opServer(naam + ".properties"))) {
            velden.load(in);
        }
        return velden;
    }

    private void bestelling(String soort, String status) {
        // Always bestellingid 1. The status decides whether the screen finds the order; RegelsTest
        // shows which statuses count.
        sql("INSERT INTO bestelling (bestellingid, snappic_bestellingenid, soort, status) VALUES (1, 'B-100', ?, ?)", soort, status);
    }

    private void foto(int appfotoid, File bestand, boolean geupload) {
        // Each photo gets one format row with id appfotoid * 10, format 1 and count 2. For photo 2
        // that is appformaatid 20, as in the JSON expected at 411. geupload 1 marks a photo as
        // already sent.
        sql("INSERT INTO gekozenfoto (appfotoid, bestellingid, data, geupload) VALUES (?, 1, ?, ?)", appfotoid, bestand.getPath(), geupload ? 1 : 0);
        sql("INSERT INTO gekozenformaat (appformaatid, appfotoid, formaatid, aantal) VALUES (?, ?, 1, 2)", appfotoid * 10, appfotoid);
    }

    private void voltooiing() throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so assertVoltooid can still read it
        // with volgendScherm.
        wachtTot(() -> opServer("status").isFile() && shadowOf(scherm.get()).peekNextStartedActivity() != null);
    }

    /**
     * Checks that the local status and the server's status file agree, that payment is next with
     * the same order kind, and that progress reads 100 %.
     */
    private void assertVoltooid(String soort) throws IOException {
        assertEquals("STATUS_GEUPLOAD", status());
        assertEquals("STATUS_GEUPLOAD", new String(Files.readAllBytes(opServer("status").toPath())));
        Intent betalen = volgendScherm();
        assertEquals(BetaalKeuzeActivity.class.getName(), betalen.getComponent().getClassName());
        assertEquals(soort, betalen.getStringExtra("BESTELLING_SOORT"));
        assertEquals("100 %", voortgang());
    }

    private String[] opgeslagen() {
        // list returns null when no upload created the order folder, and that case is turned into
        // an empty array. Sorting makes the names comparable with fixed arrays.
        String[] namen = opServer("").list((m, naam) -> naam.endsWith(".png"));
        if (null == namen) return new String[0];
        Arrays.sort(namen);
        return namen;
    }

    @Test
    public void openen_toontTekst5EnNulProcent() throws IOException {
        // An order awaiting payment still counts as open, so the screen stays rather than moving
        // on to the overview.
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_OPENSTAANDE_BETALING");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("a.png", 10, 10), false);
        start("SOORT_BESTELLING_FOTOS", false);
        assertEquals("Foto's uploaden", ((TextView) scherm.get().findViewById(R.id.titelFotosUploaden)).getText().toString());
        assertEquals("Je foto's worden verstuurd.", ((TextView) scherm.get().findViewById(R.id.tekstFotosUploaden)).getText().toString());
        assertTrue(((AnimationDrawable) ((ImageView) scherm.get().findViewById(R.id.progressBar)).getDrawable()).isRunning());
        // The upload task is only queued at this point, so nothing has been sent and no next
        // screen exists.
        assertEquals("0 %", voortgang());
        assertNull(volgendScherm());
    }

    @Test
    public void openenZonderBestellingVanDieSoort_opentHetOverzicht() {
        // Only an order of another kind exists, so the postcard start finds nothing and goes to
        // the overview of the kind it asked for.
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        start("SOORT_BESTELLING_ANSICHTKAART", false);
        Intent overzicht = volgendScherm();
        assertEquals(OverzichtBestellingActivity.class.getName(), overzicht.getComponent().getClassName());
        assertEquals("SOORT_BESTELLING_ANSICHTKAART", overzicht.getStringExtra("BESTELLING_SOORT"));
    }

    @Test
    public void sluiten_wistDeUploadvlagEnOpentHetOverzicht() {
        bestelling("SOORT_BESTELLING_WANDDECORATIE", "STATUS_NIEUW");
        sql("UPDATE bestelling SET isaanhetuploaden = 1");
        start("SOORT_BESTELLING_WANDDECORATIE", false);
        // Drops any activity started while opening, so the intent read at 377 comes from the close
        // button.
        volgendScherm();
        scherm.get().findViewById(R.id.sluitenFotosUploaden).performClick();
        assertEquals("0", waarde("SELECT isaanhetuploaden FROM bestelling"));
        Intent overzicht = volgendScherm();
        assertEquals(OverzichtBestellingActivity.class.getName(), overzicht.getComponent().getClassName());
        assertEquals("SOORT_BESTELLING_WANDDECORATIE", overzicht.getStringExtra("BESTELLING_SOORT"));
    }

    @Test
    public void iDealMelding_toontTekst16Na200ms() throws IOException {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("a.png", 10, 10), false);
        start("SOORT_BESTELLING_FOTOS", true);
        // Nothing is shown right after start. The dialog appears only once the main looper has run
        // 200 ms further.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog melding = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(melding);
        assertEquals("iDeal", shadowOf(melding).getTitle().toString());
        assertEquals("Je betaling is ontvangen.", shadowOf(melding).getMessage().toString());
    }

    @Test
    public void fotoBestelling_uploadtElkeFotoMetZijnFormatenEnGaatNaarBetalen() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15'), (2, '13x18')");
        File klein = afbeelding("klein.png", 40, 30);
        File groot = afbeelding("groot.png", 300, 200);
        foto(1, klein, false);
        foto(2, groot, false);
        // Photo 2 gets two more format rows. Row 21 carries a crop, and the JSON at 411 expects
        // its offsets -40 and -8 to arrive as 40 and 8. Row 22 points at formaatid 99, which has
        // no formaat row, and the expected JSON leaves it out.
        sql("INSERT INTO gekozenformaat VALUES (21, 2, 2, 1, 1, -40, -8, 200, 150), (22, 2, 99, 1, 0, 0, 0, 0, 0)");
        start("SOORT_BESTELLING_FOTOS", false);
        voltooiing();
        assertArrayEquals(new String[] {"foto-1.png", "foto-2.png"}, opgeslagen());
        assertArrayEquals(Files.readAllBytes(klein.toPath()), Files.readAllBytes(opServer("foto-1.png").toPath()));
        assertArrayEquals(Files.readAllBytes(groot.toPath()), Files.readAllBytes(opServer("foto-2.png").toPath()));
        assertEquals("{\"data\": [{\"appformaatid\":\"10\",\"formaat\":\"10x15\",\"formaatid\":\"1\",\"aantal\":\"2\"}]}", velden("foto-1").getProperty("jsondata"));
        assertEquals("{\"data\": [{\"appformaatid\":\"20\",\"formaat\":\"10x15\",\"formaatid\":\"1\",\"aantal\":\"2\"},"
                + "{\"appformaatid\":\"21\",\"formaat\":\"13x18\",\"formaatid\":\"2\",\"aantal\":\"1\",\"uitsnede\":\"true\",\"offsetx\":\"40\",\"offsety\":\"8\",\"breedteuitsnede\":\"200\",\"hoogteuitsnede\":\"150\"}]}",
                velden("foto-2").getProperty("jsondata"));
        assertEquals("fotolux", velden("foto-2").getProperty("appnaam"));
        assertEquals("2", waarde("SELECT SUM(geupload) FROM gekozenfoto"));
        // After the upload the photo's original size is stored, here 300 by 200, as written by
        // afbeelding.
        assertEquals("300", waarde("SELECT orginelebreedte FROM gekozenfoto WHERE appfotoid = 2"));
        assertEquals("200", waarde("SELECT orginelehoogte FROM gekozenfoto WHERE appfotoid = 2"));
        assertVoltooid("SOORT_BESTELLING_FOTOS");
    }

    @Test
    public void ansichtkaart_plaatstDeKaartEnUploadtAlleenDeToegestaneFotos() throws Exception {
        bestelling("SOORT_BESTELLING_ANSICHTKAART", "STATUS_NIEUW");
        // The colours are passed as resource ids. The test expects them to reach the server as RGB
        // text, "204,0,0" and "255,255,255".
        sql("INSERT INTO ansichtkaart VALUES (7, 1, 2, 'Groeten uit Zeeland', ?, ?)", android.R.color.holo_red_dark, android.R.color.white);
        sql("INSERT INTO ansichtkaartafleveradres VALUES (1, 7, 'Jan', 'Dorpsstraat', '12a', '4331 AB', 'Middelburg', 'Nederland', 'Tot snel!')");
        for (int positie = 1; positie <= 3; positie++) {
            // Three photos of card 7 at positions 1 to 3, and only position 2 is marked as
            // cropped.
            sql("INSERT INTO ansichtkaartfoto (appansichtkaartfotoid, appansichtkaartid, positie, data, uitsnede, offsetx, offsety, breedteuitsnede, hoogteuitsnede) VALUES (?, 7, ?, ?, ?, 5, 6, 70, 80)",
                    70 + positie, positie, afbeelding("kaart" + positie + ".png", 20, 20).getPath(), positie == 2 ? 1 : 0);
        }
        start("SOORT_BESTELLING_ANSICHTKAART", false);
        voltooiing();
        String kaart = new String(Files.readAllBytes(opServer("ansichtkaarten.json").toPath()), "UTF-8");
        org.json.JSONObject kaartData = new org.json.JSONArray(kaart).getJSONObject(0);
        assertEquals(2, kaartData.getInt("soort"));
        assertEquals("Groeten uit Zeeland", kaartData.getString("tekst"));
        assertEquals("204,0,0", kaartData.getString("kleurkader"));
        assertEquals("255,255,255", kaartData.getString("kleurtekst"));
        // The street and the house number are expected joined with one space.
        assertEquals("Dorpsstraat 12a", kaartData.getJSONArray("afleveradressen").getJSONObject(0).getString("adres"));
        // For this card of soort 2 only the photos at positions 1 and 2 are expected on the
        // server; 73 is not sent.
        assertArrayEquals(new String[] {"ansichtkaartfoto-71.png", "ansichtkaartfoto-72.png"}, opgeslagen());
        // An uncropped photo is expected to send an empty uitsnede and no offset fields. The
        // cropped one sends "j" with its position, card id, offsets and crop size.
        assertEquals("", velden("ansichtkaartfoto-71").getProperty("uitsnede"));
        assertNull(velden("ansichtkaartfoto-71").getProperty("offsetx"));
        Properties bijgesneden = velden("ansichtkaartfoto-72");
        assertEquals(Arrays.asList("j", "2", "7", "5", "6", "70", "80"), Arrays.asList(bijgesneden.getProperty("uitsnede"), bijgesneden.getProperty("positie"),
                bijgesneden.getProperty("appansichtkaartenid"), bijgesneden.getProperty("offsetx"), bijgesneden.getProperty("offsety"),
                bijgesneden.getProperty("breedteuitsnede"), bijgesneden.getProperty("hoogteuitsnede")));
        assertEquals("2", waarde("SELECT SUM(geupload) FROM ansichtkaartfoto"));
        assertVoltooid("SOORT_BESTELLING_ANSICHTKAART");
    }

    @Test
    public void wanddecoratie_slaatDeVeldidsOpEnUploadtElkeFotoOnderZijnRegel() throws Exception {
        bestelling("SOORT_BESTELLING_WANDDECORATIE", "STATUS_NIEUW");
        // Each lookup row maps an app id to the server id that the rule's JSON is expected to
        // carry, 501 to 509.
        sql("INSERT INTO wanddecoratiemateriaal VALUES (1, 501)");
        sql("INSERT INTO wanddecoratieproduct VALUES (2, 502)");
        sql("INSERT INTO wanddecoratieuitvoering VALUES (3, 2, 503)");
        sql("INSERT INTO wanddecoratieformaat VALUES (4, 3, 504)");
        sql("INSERT INTO ontwerp VALUES (5, 505)");
        sql("INSERT INTO wanddecoratieophangsysteem VALUES (6, 506)");
        sql("INSERT INTO wanddecoratieafwerking VALUES (7, 507)");
        sql("INSERT INTO wanddecoratieoptie VALUES (8, 508), (9, 509)");
        // Rule 11's options '8,x,9,99' are expected to become "508,509", dropping the non-number
        // and the unknown id. Rule 12's formaatid 99 matches no row and is expected as "".
        sql("INSERT INTO wanddecoratieregel (appid, bestellingid, materiaalid, productid, uitvoeringid, formaatid, ontwerpid, ophangsysteemid, afwerkingid, opties, orientatie, kleurkader)"
                + " VALUES (11, 1, 1, 2, 3, 4, 5, 6, 7, '8,x,9,99', 'staand', 'zwart'), (12, 1, 1, 2, 3, 99, 5, 6, 7, NULL, 'liggend', 'wit')");
        sql("INSERT INTO wanddecoratieregelfotopositie (fotopositieid, kindid, positie, afbeeldinglocatie) VALUES (31, 11, 1, ?), (32, 11, 2, ?), (33, 12, 1, ?)",
                afbeelding("w1.png", 30, 20).getPath(), afbeelding("w2.png", 30, 20).getPath(), afbeelding("w3.png", 30, 20).getPath());
        start("SOORT_BESTELLING_WANDDECORATIE", false);
        voltooiing();
        org.json.JSONArray regels = new org.json.JSONArray(new String(Files.readAllBytes(opServer("wanddecoratieregels.json").toPath()), "UTF-8"));
        org.json.JSONObject eerste = regels.getJSONObject(0);
        assertEquals(Arrays.asList(11, "501", "502", "503", "504", "505", "506", "507", "508,509"), Arrays.asList(eerste.getInt("appid"), eerste.getString("materiaalid"),
                eerste.getString("productid"), eerste.getString("uitvoeringid"), eerste.getString("formaatid"), eerste.getString("ontwerpid"),
                eerste.getString("ophangsystemen"), eerste.getString("afwerking"), eerste.getString("opties")));
        assertEquals("", regels.getJSONObject(1).getString("formaatid"));
        String veldid11 = waarde("SELECT veldid FROM wanddecoratieregel WHERE appid = 11");
        String veldid12 = waarde("SELECT veldid FROM wanddecoratieregel WHERE appid = 12");
        // Each rule must receive its own non-zero veldid from the upload before its photos are
        // named by it.
        assertFalse(veldid11.equals(veldid12) || "0".equals(veldid11) || "0".equals(veldid12));
        List<String> verwacht = new ArrayList<String>(Arrays.asList("wanddecoratiefoto-" + veldid11 + "-31.png", "wanddecoratiefoto-" + veldid11 + "-32.png", "wanddecoratiefoto-" + veldid12 + "-33.png"));
        // The veldids are only known at run time, so the expected names are sorted the same way
        // opgeslagen sorts.
        verwacht.sort(null);
        assertEquals(verwacht, Arrays.asList(opgeslagen()));
        assertEquals("3", waarde("SELECT SUM(geupload) FROM wanddecoratieregelfotopositie"));
        assertVoltooid("SOORT_BESTELLING_WANDDECORATIE");
    }

    @Test
    public void nietsTeUploaden_voltooitDeBestellingMeteen() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        // The only photo is already marked as sent, so the run has nothing to upload yet is still
        // expected to finish and go to payment.
        foto(1, afbeelding("al.png", 10, 10), true);
        start("SOORT_BESTELLING_FOTOS", false);
        voltooiing();
        assertEquals(0, opgeslagen().length);
        assertVoltooid("SOORT_BESTELLING_FOTOS");
    }

    @Test
    public void ontbrekendBestand_meldtOngelijkeAantallenEnVerstuurtNiets() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("goed.png", 10, 10), false);
        // This path is never written, so the photo row points at a file that does not exist.
        foto(2, new File(map.getRoot(), "weg.png"), false);
        start("SOORT_BESTELLING_FOTOS", false);
        // The dialog is already shown during start, before any task has run.
        AlertDialog melding = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ongelijke aantallen", shadowOf(melding).getTitle().toString());
        // Nothing was queued and nothing reached the server, and the status stays new.
        assertTrue(taken.isEmpty());
        assertEquals(0, serverMap.list().length);
        assertEquals("STATUS_NIEUW", status());
    }

    @Test
    public void geweigerdeFoto_biedtTekst31AanEnJaStartEenNieuweRun() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        File leeg = new File(map.getRoot(), "leeg.png");
        // An empty file counts as a photo the run cannot send, while goed.png is still uploaded.
        assertTrue(leeg.createNewFile());
        foto(1, afbeelding("goed.png", 10, 10), false);
        foto(2, leeg, false);
        start("SOORT_BESTELLING_FOTOS", false);
        wachtTot(() -> null != ShadowAlertDialog.getLatestAlertDialog());
        wachtOpTaken();
        // Only one dialog may appear even after every task has ended.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog vraag = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mislukt", shadowOf(vraag).getTitle().toString());
        assertEquals("Opnieuw proberen?", shadowOf(vraag).getMessage().toString());
        assertArrayEquals(new String[] {"foto-1.png"}, opgeslagen());
        assertEquals("STATUS_NIEUW", status());

        // Gives the empty file valid PNG content, so the new run started by yes can send it.
        Files.write(leeg.toPath(), Files.readAllBytes(afbeelding("hersteld.png", 12, 12).toPath()));
        vraag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        voltooiing();
        assertArrayEquals(new String[] {"foto-1.png", "foto-2.png"}, opgeslagen());
        assertVoltooid("SOORT_BESTELLING_FOTOS");
    }

    @Test
    public void onbereikbareServer_biedtNaVijfPogingenTekst31Aan() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("goed.png", 10, 10), false);
        // The server is down before the screen starts, so each request fails. The dialog is waited
        // for and the photo stays unsent.
        server.stop(0);
        start("SOORT_BESTELLING_FOTOS", false);
        wachtTot(() -> null != ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Mislukt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("0", waarde("SELECT geupload FROM gekozenfoto"));
    }

    @Test
    public void pauzeStoptDeRunEnHervattenStuurtAlleenWatNogNietGeuploadIs() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("eerder.png", 10, 10), true);
        foto(2, afbeelding("nog.png", 10, 10), false);
        start("SOORT_BESTELLING_FOTOS", false);
        // Photo 1 is already sent, and a single task is queued for the run.
        assertEquals(1, taken.size());
        pauzeer();
        // Pausing releases the wake lock. The queued task then runs to its end in wachtOpTaken
        // without storing anything on the server.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        wachtOpTaken();
        assertEquals(0, serverMap.list().length);

        // Resuming takes the wake lock again and starts a new run that sends only photo 2.
        hervat();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        voltooiing();
        assertArrayEquals(new String[] {"foto-2.png"}, opgeslagen());
        assertVoltooid("SOORT_BESTELLING_FOTOS");
    }

    @Test
    public void hervattenTijdensEenPoging_laatDeOudeTaakStoppen() throws Exception {
        bestelling("SOORT_BESTELLING_FOTOS", "STATUS_NIEUW");
        sql("INSERT INTO formaat VALUES (1, '10x15')");
        foto(1, afbeelding("nog.png", 10, 10), false);
        String standIn = System.getProperty(CallCollector.SERVER_ADRES_INSTELLING);
        Thread oud;
        // This socket accepts a connection but never answers, so the first task stays blocked
        // inside its request.
        try (ServerSocket traag = new ServerSocket(0)) {
            System.setProperty(CallCollector.SERVER_ADRES_INSTELLING, "http://127.0.0.1:" + traag.getLocalPort() + "/");
            start("SOORT_BESTELLING_FOTOS", false);
            // The task queued by start is taken out and run by hand, so wachtTot never starts it a
            // second time.
            oud = new Thread(taken.poll());
            oud.start();
            // accept fails after 20 s instead of hanging if the task never connects.
            traag.setSoTimeout(20000);
            try (Socket poging = traag.accept()) {
                // The pause and resume happen while the old request is still open. Closing both
                // sockets at the end of the try blocks ends that request.
                pauzeer();
                hervat();
            }
        }
        oud.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // The old task must end without showing a failure dialog.
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        // The task queued by resume only runs inside voltooiing, after the address has been set
        // back.
        System.setProperty(CallCollector.SERVER_ADRES_INSTELLING, standIn);
        voltooiing();
        assertArrayEquals(new String[] {"foto-1.png"}, opgeslagen());
        assertEquals("STATUS_GEUPLOAD", status());
    }
}

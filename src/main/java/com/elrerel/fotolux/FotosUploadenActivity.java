/*
 * Uploads the photos of one pending order to the server and shows progress by shrinking the right
 * margin of an animated bar. When the window gets focus while isFromOnCreate is set, or on a later
 * onResume, startUploaden rebuilds dataArray for the order's kind: plain photos, cards or wall
 * decorations. Card and wall-decoration orders first send their order data as a CallCollector
 * action, and the listener starts the UploadFoto task only when that call answers ok. The task
 * posts each queued file as a multipart request with up to five tries, while the listener counts
 * the per-photo server results in shared counters. When every photo is confirmed, the order is
 * marked uploaded and a status action is queued; its ok reply opens the payment choice screen, and
 * any failure offers a full retry.
 */
package com.elrerel.fotolux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.callCollector.CallCollectorListener;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.fotolux.dataClasses.AnsichtKaart;
import com.elrerel.fotolux.dataClasses.AnsichtKaartAfleveradres;
import com.elrerel.fotolux.dataClasses.AnsichtKaartFoto;
import com.elrerel.fotolux.dataClasses.Bestelling;
import com.elrerel.fotolux.dataClasses.Formaat;
import com.elrerel.fotolux.dataClasses.GekozenFormaat;
import com.elrerel.fotolux.dataClasses.GekozenFoto;
import com.elrerel.fotolux.dataClasses.Ontwerp;
import com.elrerel.fotolux.dataClasses.Teksten;
import com.elrerel.fotolux.dataClasses.WanddecoratieAfwerking;
import com.elrerel.fotolux.dataClasses.WanddecoratieFormaat;
import com.elrerel.fotolux.dataClasses.WanddecoratieMateriaal;
import com.elrerel.fotolux.dataClasses.WanddecoratieOphangsysteem;
import com.elrerel.fotolux.dataClasses.WanddecoratieOptie;
import com.elrerel.fotolux.dataClasses.WanddecoratieProduct;
import com.elrerel.fotolux.dataClasses.WanddecoratieRegel;
import com.elrerel.fotolux.dataClasses.WanddecoratieRegelFotoPositie;
import com.elrerel.fotolux.dataClasses.WanddecoratieUitvoering;
import com.elrerel.fotolux.handlers.AnsichtKaartAfleveradresHandler;
import com.elrerel.fotolux.handlers.AnsichtKaartFotoHandler;
import com.elrerel.fotolux.handlers.GekozenFormaatHandler;
import com.elrerel.fotolux.handlers.GekozenFotoHandler;
import com.elrerel.fotolux.handlers.WanddecoratieRegelHandler;
import com.elrerel.fotolux.mainClasses.SnappicFactory;
import com.elrerel.fotolux.mainClasses.SnappicModel;
import com.elrerel.image.ImageManager;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for isFromOnCreate and for backAction as the hook behind leaving the
 * screen. Its counter fields are written both by the UploadFoto background thread and by the
 * listener callbacks.
 */
public class FotosUploadenActivity extends BaseActivity {

    /**
     * aantalFotosGehad counts server-confirmed uploads, aantalMislukt counts failures, and
     * totaalAantalFotos counts the photos expected. progressTotaal and max are the numerator and
     * denominator of the bar, measured in original file bytes. orgineleBreedte is the bar's full
     * width, read once the layout has been measured.
     */
    private int orgineleBreedte, aantalFotosGehad, aantalMislukt, totaalAantalFotos, progressTotaal, max;
    private Button terug;
    private ImageView progressBar;
    private TextView progressPercentage;
    /**
     * Keeps a second retry dialog from being posted before startUploaden clears the flag again.
     */
    private boolean alertGetoond;
    private Bestelling bestelling;
    private GekozenFormaatHandler gekozenFormaatHandler;
    private AnsichtKaartFotoHandler ansichtKaartFotoHandler;
    private AnsichtKaart ansichtKaart;
    private PowerManager.WakeLock wakeLock;
    private GekozenFotoHandler gekozenFotoHandler;
    /**
     * eerstCallNodig marks that order data must reach the server before any file, which is the
     * case for cards and wall decorations. fotosGevonden marks that at least one readable file was
     * queued.
     */
    private boolean eerstCallNodig, fotosGevonden;
    /**
     * Each entry holds exactly four elements, which verstuurFoto reads by index: the File, the
     * Bestelling, the jsondata string ("" when there is none), and the photo object whose class
     * picks the upload action.
     */
    private ArrayList<ArrayList<Object>> dataArray;
    private CallCollectorActionRunnable callCollectorActionRunnable;
    /**
     * Maps a card kind to how many photo positions are uploaded for it. An unlisted kind reads as
     * 0 from the SparseIntArray.
     */
    private SparseIntArray toegestaandeAantalFotosPerSoort;

    /**
     * The running upload task. onPause cancels it and drops the reference, so each start creates a
     * new one.
     */
    private AsyncTask<ArrayList<ArrayList<Object>>, Integer, String> uploadFoto;
    /**
     * Static, so it is shared by every instance of this activity. onPause sets it and onResume
     * clears it, and the task checks it before each entry and each try.
     */
    public static boolean shouldBreak;

    /**
     * Registered in onResume and removed in onPause, so server replies that arrive while the
     * screen is paused are not handled here.
     */
    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        @Override
        public void noInternetConnection() {

        }

        @Override
        public void onActionResponse(String action, String responseObject, Object data) {
            if (action.equals("ACTIE_UPLOAD_FOTO_VOLLEDIGE_RESOLUTIE")) {
                if (responseObject.equals("ok")) {
                    // The returned fotoid is looked up directly in this order's photo handler, so
                    // it must be the id that verstuurFoto sent for this photo.
                    int fotoID = JSON.getIntFromJSONObject((JSONObject) data, "fotoid");
                    if (fotoID > 0) {
                        GekozenFoto foto = (GekozenFoto) gekozenFotoHandler.getObjectByID(fotoID);
                        foto.setGeupload(true);
                        foto.saveDataToDatabase();
                        aantalFotosGehad++;
                        if (aantalFotosGehad == totaalAantalFotos) uploadenVoltooid();
                    } else {
                        aantalMislukt++;
                        if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                    }
                } else {
                    aantalMislukt++;
                    if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                }
                System.gc();
            } else if (action.equals("ACTIE_UPLOAD_ANSICHTKAART_FOTO_VOLLEDIGE_RESOLUTIE")) {
                if (responseObject.equals("ok")) {
                    int fotoID = JSON.getIntFromJSONObject((JSONObject) data, "fotoid");
                    if (fotoID > 0) {
                        AnsichtKaartFoto foto = (AnsichtKaartFoto) ansichtKaartFotoHandler.getObjectByID(fotoID);
                        foto.setGeupload(true);
                        foto.saveDataToDatabase();
                        aantalFotosGehad++;
                        if (aantalFotosGehad == totaalAantalFotos) uploadenVoltooid();
                    } else {
                        aantalMislukt++;
                        if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                    }
                } else {
                    aantalMislukt++;
                    if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                }
                System.gc();
            } else if (action.equals("ACTIE_UPLOAD_WANDDECORATIE_FOTO_VOLLEDIGE_RESOLUTIE")) {
                if (responseObject.equals("ok")) {
                    // An ok reply that carries another order's server id is neither counted as a
                    // success nor as a failure.
                    if (null != bestelling && bestelling.getSnappic_bestellingenid().equals(JSON.getStringFromJSONObject((JSONObject) data, "snappic_bestellingid"))) {
                        int fotoID = JSON.getIntFromJSONObject((JSONObject) data, "fotoid");
                        if (fotoID > 0) {
                            WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
                            // First finds the wall-decoration row by the server field id that
                            // ACTIE_PLAATS_WANDDECORATIEDATA stored on it, then finds the photo
                            // position in that row by the local id that verstuurFoto sent as
                            // fotoid.
                            WanddecoratieRegelFotoPositie foto = (WanddecoratieRegelFotoPositie) SnappicFactory.getWanddecoratieRegelFotoPositieHandler(wanddecoratieRegelHandler.getWanddecoratieRegelViaVeldId(JSON.getIntFromJSONObject((JSONObject) data, "wanddecoratieregelveldid")).getID()).getObjectByID(JSON.getIntFromJSONObject((JSONObject) data, "fotoid"));
                            foto.setGeupload(true);
                            foto.saveDataToDatabase();
                            aantalFotosGehad++;
                            if (aantalFotosGehad == totaalAantalFotos) uploadenVoltooid();
                        } else {
                            aantalMislukt++;
                            if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                        }
                    }
                } else {
                    aantalMislukt++;
                    if ((aantalMislukt + aantalFotosGehad) == totaalAantalFotos) checkFotos();
                }
                System.gc();
            } else if (action.equals("ACTIE_UPDATE_STATUS_BESTELLING")) {
                // Only an ok reply moves on to the payment choice; any other reply leaves the
                // screen as it is.
                if (responseObject.equals("ok")) bestellingKlaar();
            } else if (action.equals("ACTIE_PLAATS_ANSICHTKAARTDATA")) {
                // The card data was accepted, so the files queued earlier by
                // setUploadsVoorBestellingSoortAnsichtkaart can now be sent.
                if (responseObject.equals("ok") && null != bestelling) {
                    bestelling.setIsAanHetUploaden(true);
                    bestelling.saveDataToDatabaseForced();
                    uploadFoto = new UploadFoto();
                    uploadFoto.execute(dataArray);
                }
            } else if (action.equals("ACTIE_PLAATS_WANDDECORATIEDATA")) {
                // The reply lists appid/veldid pairs that map each local row id to the server's
                // field id. Each matching row saves its veldid, which verstuurFoto later sends as
                // wanddecoratieregelveldid. Pairs that lack a key, or whose appid has no local
                // row, are skipped.
                if (responseObject.equals("ok") && null != bestelling && bestelling.getSnappic_bestellingenid().equals(JSON.getStringFromJSONObject((JSONObject) data, "snappic_bestellingid"))) {
                    WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
                    JSONArray idsArray = JSON.getJSONArrayFromData((JSONObject) data, "appidveldid");
                    int count = idsArray.length();
                    for (int i = 0; i<count; i++) {
                        JSONObject id = JSON.getJSONObjectFromJSONArray(idsArray, i);
                        if (JSON.hasKey(id, "appid") && JSON.hasKey(id, "veldid")) {
                            WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel) wanddecoratieRegelHandler.getObjectByID(JSON.getIntFromJSONObject(id, "appid"));
                            if (null != wanddecoratieRegel) {
                                wanddecoratieRegel.setVeldid(JSON.getIntFromJSONObject(id, "veldid"));
                                wanddecoratieRegel.saveDataToDatabase();
                            }
                        }
                    }
                    bestelling.setIsAanHetUploaden(true);
                    bestelling.saveDataToDatabaseForced();
                    // Starts only after the loop has saved the veldids, because each
                    // wall-decoration upload reads them from the rows.
                    uploadFoto = new UploadFoto();
                    uploadFoto.execute(dataArray);
                }
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && isFromOnCreate) {
            AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getDrawable();
            frameAnimation.setCallback(progressBar);
            frameAnimation.setVisible(true, true);
            frameAnimation.start();

            // A right margin equal to the full width hides the whole bar, so it starts out empty.
            // addProgress later narrows the margin from orgineleBreedte.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            orgineleBreedte = progressBar.getWidth();
            params.rightMargin = orgineleBreedte;
            progressBar.setLayoutParams(params);
            addProgress(0);
            startUploaden();
            // After 200 ms, shows text 16 in an OK dialog when the starting intent carried
            // iDealMelding set to true.
            SnappicModel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getIntent().getExtras();
                    if (null != extras && extras.getBoolean("iDealMelding", false)) {
                        Teksten teksten = (Teksten) SnappicFactory.getTekstenHandler().getObjectByID(16);
                        if (null != teksten) {
                            SnappicModel.makeAlertViewWithOnlyAnOKButton(teksten.getTitel(), teksten.getTekst());
                        }
                    }
                }
            }, 200);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void backAction() {
        if (null != bestelling) {
            bestelling.setIsAanHetUploaden(false);
            bestelling.saveDataToDatabaseForced();
        }
        Intent intent = new Intent(FotosUploadenActivity.this, OverzichtBestellingActivity.class);
        intent.putExtra("BESTELLING_SOORT", getIntent().getStringExtra("BESTELLING_SOORT"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos_uploaden);
        callCollectorActionRunnable = new CallCollectorActionRunnable(null);
        // Card kind to uploaded positions: kind 1 uses 1, kind 2 uses 2, kinds 3 and 4 use 3, kind
        // 5 uses 4, kind 6 uses 5, and kinds 7 and 8 use 2.
        toegestaandeAantalFotosPerSoort = new SparseIntArray(8);
        toegestaandeAantalFotosPerSoort.put(1, 1);
        toegestaandeAantalFotosPerSoort.put(2, 2);
        toegestaandeAantalFotosPerSoort.put(3, 3);
        toegestaandeAantalFotosPerSoort.put(4, 3);
        toegestaandeAantalFotosPerSoort.put(5, 4);
        toegestaandeAantalFotosPerSoort.put(6, 5);
        toegestaandeAantalFotosPerSoort.put(7, 2);
        toegestaandeAantalFotosPerSoort.put(8, 2);
        Teksten teksten = (Teksten) SnappicFactory.getTekstenHandler().getObjectByID(5);
        bestelling = SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload(getIntent().getStringExtra("BESTELLING_SOORT"));
        if (null != bestelling) {
            gekozenFotoHandler = SnappicFactory.getGekozenFotoHandler(bestelling.getBestellingID());
            ansichtKaart = SnappicFactory.getAnsichtKaartHandler(bestelling.getID()).getAnsichtKaart();
            if (null != ansichtKaart) ansichtKaartFotoHandler = SnappicFactory.getAnsichtKaartFotoHandler(ansichtKaart.getID());
        }
        if (null != teksten) {
            ((TextView)findViewById(R.id.titelFotosUploaden)).setText(teksten.getTitel());
            ((TextView)findViewById(R.id.tekstFotosUploaden)).setText(teksten.getTekst());
        }
        progressBar = findViewById(R.id.progressBar);
        progressPercentage = findViewById(R.id.progressPercentage);
        terug = findViewById(R.id.sluitenFotosUploaden);
        SnappicModel.setFont(findViewById(R.id.titelFotosUploaden));
        SnappicModel.setFont(progressPercentage);
        SnappicModel.setFont(terug);
        terug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the screen from switching off during an upload. It is
        // acquired in onResume and released in onPause, so those two calls must stay paired.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "snappic:Snappic");
        // The wake lock is created before this early exit, because onResume and onPause use it
        // whether or not an order was found.
        if (null == bestelling) backAction();
    }

    @Override
    protected void onPause() {
        wakeLock.release();
        CallCollector.removeCallCollectorListener(callCollectorListener);
        shouldBreak = true;
        if (null != uploadFoto) { uploadFoto.cancel(true); uploadFoto = null; }
        super.onPause();
    }

    @Override
    protected void onResume() {
        wakeLock.acquire();
        CallCollector.addCallCollectorListener(callCollectorListener);
        shouldBreak = false;
        if (!isFromOnCreate) startUploaden();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        terug = null;
        progressBar = null;
        progressPercentage = null;
        bestelling = null;
        gekozenFormaatHandler = null;
        wakeLock = null;
        gekozenFotoHandler = null;
        callCollectorActionRunnable = null;
        super.onDestroy();
    }

    /**
     * Adds progress and sets the right margin to width × (1 − progressTotaal/max). Example: width
     * 600, max 2,000,000 and progressTotaal 500,000 give a ratio of 0.25, a margin of 450 and the
     * text "25 %". The layout change is posted to the UI thread because verstuurFoto calls this
     * from the upload thread.
     */
    private void addProgress(int progress) {
        if (null != progressBar) {
            progressTotaal += progress;
            // The float cast prevents integer division, which would stay 0 until the end. With max
            // at 0 the ratio is not a finite number, which is why verschaalEnUploadFotos sets max
            // to 100 before its first call.
            float verhouding = (float) progressTotaal / max;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.rightMargin = (int) (orgineleBreedte - (orgineleBreedte * verhouding));
            // Progress can overshoot max, for example when a retried file adds its bytes a second
            // time; the clamp then keeps the bar at full width.
            if (params.rightMargin < 0) params.rightMargin = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != progressBar) progressBar.setLayoutParams(params);
                    if (null != progressPercentage) progressPercentage.setText(String.format("%.0f %s", ((float) progressTotaal / max) * 100, "%"));
                }
            });
        }
    }

    /**
     * Offers a full retry when at least one photo failed. "Ja" reruns startUploaden and "Nee" only
     * closes the dialog. Because both the listener and the background task call this, the dialog
     * is built here but shown on the UI thread. It uses SnappicModel's context, and nothing is
     * shown while that context is null.
     */
    private void checkFotos() {
        if ((aantalMislukt > 0) && (null != SnappicModel.getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SnappicModel.getContext());
            Teksten teksten = (Teksten) SnappicFactory.getTekstenHandler().getObjectByID(31);
            if (null != teksten) {
                builder.setTitle(teksten.getTitel());
                builder.setMessage(teksten.getTekst());
            }
            builder.setNegativeButton(SnappicModel.translate("Nee"), null);
            builder.setPositiveButton(SnappicModel.translate("Ja"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            startUploaden();
                        }
                    };
                    runOnUiThread(runnable);
                }
            });
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    alertGetoond = true;
                    builder.create().show();
                }
            };
            if (!alertGetoond) {
                // Set before posting, so a second call before the dialog shows posts no second one.
                alertGetoond = true;
                runOnUiThread(runnable);
            }
        }
    }

    /**
     * Clearing alertGetoond first lets a failure in the new run show the retry dialog again.
     */
    private void startUploaden() {
        alertGetoond = false;
        verschaalEnUploadFotos();
    }

    /**
     * Marks the order as uploaded locally before telling the server. The ok reply to
     * ACTIE_UPDATE_STATUS_BESTELLING then leads to bestellingKlaar.
     */
    private void uploadenVoltooid() {
        if (null != bestelling) {
            bestelling.setStatus("STATUS_GEUPLOAD");
            bestelling.saveDataToDatabaseForced();
            HashMap<String, Object> actionData = new HashMap<String, Object>();
            actionData.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
            actionData.put("status", bestelling.getStatus());
            CallCollector.addAction("ACTIE_UPDATE_STATUS_BESTELLING", actionData, 0, true);
        }
    }

    /**
     * Opens the payment choice with the BESTELLING_SOORT of SnappicModel's current activity. When
     * there is no such activity or intent, nothing is started.
     */
    private void bestellingKlaar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SnappicModel.getContext(), BetaalKeuzeActivity.class);
                Activity activity = SnappicModel.getActivity();
                if (null != activity && null != activity.getIntent()) {
                    intent.putExtra("BESTELLING_SOORT", activity.getIntent().getStringExtra("BESTELLING_SOORT"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Queues the card photos whose position lies within the limit for the card's kind. Each
     * existing file adds its length to max and sets eerstCallNodig, so the card data is sent
     * first. The jsondata slot is "", so verstuurFoto adds no jsondata field.
     */
    private void setUploadsVoorBestellingSoortAnsichtkaart() {
        if (null != ansichtKaartFotoHandler) {
            int maximaal = toegestaandeAantalFotosPerSoort.get(ansichtKaart.getSoort());
            dataArray = new ArrayList<ArrayList<Object>>(maximaal);
            ArrayList<BaseObject> fotos = ansichtKaartFotoHandler.getAllObjects();
            for (BaseObject object: fotos) {
                ArrayList<Object> gegevens;
                AnsichtKaartFoto foto = (AnsichtKaartFoto) object;
                // Example: a kind-3 card uploads positions up to 3. A photo at position 4 is
                // neither queued nor counted.
                if (foto.getPositie() <= maximaal) {
                    File file = new File(foto.getData());
                    if (file.isFile()) {
                        eerstCallNodig = true;
                        max += file.length();
                        gegevens = new ArrayList<Object>(4);
                        gegevens.add(file);
                        gegevens.add(bestelling);
                        gegevens.add("");
                        gegevens.add(foto);
                        dataArray.add(gegevens);
                        fotosGevonden = true;
                    }
                    // Counted even when the file is missing, so a missing file makes
                    // totaalAantalFotos larger than dataArray. verschaalEnUploadFotos then shows
                    // the mismatch alert instead of uploading.
                    totaalAantalFotos++;
                }
            }
        }
    }

    /**
     * Queues only the photos that are not yet marked as uploaded, each together with a JSON string
     * that lists its chosen formats. The local handler shadows the field of the same name.
     */
    private void setUploadsVoorBestellingSoortFoto() {
        GekozenFotoHandler gekozenFotoHandler = SnappicFactory.getGekozenFotoHandler(bestelling.getBestellingID());
        ArrayList<BaseObject> fotos = gekozenFotoHandler.getAllObjects();
        dataArray = new ArrayList<ArrayList<Object>>(fotos.size());
        for (BaseObject object: fotos) {
            ArrayList<Object> gegevens;
            GekozenFoto foto = (GekozenFoto) object;
            if (!foto.isGeupload()) {
                // A width of 0 means the size was never recorded. The image's width and height are
                // then read from the file and saved once.
                if (foto.getOrgineleBreedte() == 0) {
                    BitmapFactory.Options originalSize = ImageManager.getBitmapImageOptions(foto.getData());
                    foto.setOrgineleBreedte(originalSize.outWidth);
                    foto.setOrgineleHoogte(originalSize.outHeight);
                    foto.saveDataToDatabase();
                }
                gekozenFormaatHandler = SnappicFactory.getGekozenFormaatHandler(foto.getAppfotoid());
                ArrayList<BaseObject> formaten = gekozenFormaatHandler.getAllObjects();
                String originalPostData = "";
                // Formats whose Formaat lookup returns null are left out. Each other format adds
                // an object with appformaatid, the format description, formaatid and aantal, plus
                // the crop values when it is a crop.
                for (BaseObject formaatObject: formaten) {
                    GekozenFormaat gekozenFormaat = (GekozenFormaat) formaatObject;
                    Formaat formaat = (Formaat) SnappicFactory.getFormaatHandler().getObjectByID(gekozenFormaat.getFormaatID());
                    if (null != formaat) {
                        // Puts a comma only between objects, so two formats give {"data":
                        // [{…},{…}]} and none gives {"data": []}.
                        if (!originalPostData.equals("")) originalPostData += ",";
                        originalPostData += "{\"appformaatid\":\"" + gekozenFormaat.getAppformaatid() + "\",\"formaat\":\"" + formaat.getOmschrijving() + "\",\"formaatid\":\"" + gekozenFormaat.getFormaatID() + "\",\"aantal\":\"" + gekozenFormaat.getAantal() + "\"";
                        if (gekozenFormaat.isUitsnede()) {
                            originalPostData += ",\"uitsnede\":\"" + gekozenFormaat.isUitsnede() + "\"";
                            // Offsets are sent with their sign flipped. Example: a stored offsetx
                            // of -40 is sent as "40".
                            originalPostData += ",\"offsetx\":\"" + (gekozenFormaat.getOffsetx() * -1) + "\"";
                            originalPostData += ",\"offsety\":\"" + (gekozenFormaat.getOffsety() * -1) + "\"";
                            originalPostData += ",\"breedteuitsnede\":\"" + (gekozenFormaat.getBreedteUitsnede()) + "\"";
                            originalPostData += ",\"hoogteuitsnede\":\"" + (gekozenFormaat.getHoogteUitsnede()) + "\"";
                        }
                        originalPostData += "}";
                    }
                }
                originalPostData = "{\"data\": [" + originalPostData + "]}";
                File file = new File(foto.getData());
                // A photo is queued only when its file exists and it has at least one chosen
                // format. It is counted either way, so a photo without formats also triggers the
                // mismatch alert.
                if (file.isFile() && formaten.size() > 0) {
                    max += file.length();
                    gegevens = new ArrayList<Object>(4);
                    gegevens.add(file);
                    gegevens.add(bestelling);
                    gegevens.add(originalPostData);
                    gegevens.add(foto);
                    dataArray.add(gegevens);
                    fotosGevonden = true;
                }
                totaalAantalFotos++;
            }
        }
    }

    /**
     * Queues every readable photo position of every wall-decoration row of the order. Each queued
     * file sets eerstCallNodig, so the row data is sent before any file.
     */
    private void setUploadsVoorBestellingSoortWanddecoratie() {
        WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
        ArrayList<BaseObject> fotos;
        ArrayList<Object> gegevens;
        ArrayList<BaseObject> wanddecoratieRegels = wanddecoratieRegelHandler.getAllObjects();
        dataArray = new ArrayList<ArrayList<Object>>(wanddecoratieRegels.size());
        for (BaseObject wanddecoratieRegel: wanddecoratieRegels) {
            fotos = SnappicFactory.getWanddecoratieRegelFotoPositieHandler(((WanddecoratieRegel) wanddecoratieRegel).getID()).getAllObjects();
            for (BaseObject object: fotos) {
                WanddecoratieRegelFotoPositie foto = (WanddecoratieRegelFotoPositie) object;
                File file = new File(foto.getAfbeeldingLocatie());
                // Unlike the other kinds, this also requires that the file is readable. A position
                // that fails either check is still counted.
                if (file.isFile() && file.canRead()) {
                    eerstCallNodig = true;
                    max += file.length();
                    gegevens = new ArrayList<Object>(4);
                    gegevens.add(file);
                    gegevens.add(bestelling);
                    gegevens.add("");
                    gegevens.add(foto);
                    dataArray.add(gegevens);
                    fotosGevonden = true;
                }
                totaalAantalFotos++;
            }
        }
    }

    /**
     * Resets the counters and progress, builds dataArray for the order's kind, and picks how the
     * upload starts. Setting max to 100 for the addProgress(0) call shows an empty bar without
     * dividing by zero. After that, max is reset to 0 so the builders can add up file lengths.
     */
    private void verschaalEnUploadFotos() {
        if (null != bestelling) {
            totaalAantalFotos = 0;
            aantalMislukt = 0;
            aantalFotosGehad = 0;
            max = 100;
            progressTotaal = 0;
            addProgress(0);
            max = 0;
            fotosGevonden = false;
            eerstCallNodig = false;
            if (bestelling.getSoort().equals("SOORT_BESTELLING_FOTOS")) setUploadsVoorBestellingSoortFoto();
            else if (bestelling.getSoort().equals("SOORT_BESTELLING_ANSICHTKAART")) setUploadsVoorBestellingSoortAnsichtkaart();
            else if (bestelling.getSoort().equals("SOORT_BESTELLING_WANDDECORATIE")) setUploadsVoorBestellingSoortWanddecoratie();
            // Example: three counted photos with only two queued files show the alert and upload
            // nothing.
            if (totaalAantalFotos != dataArray.size()) {
                SnappicModel.makeAlertViewWithOnlyAnOKButton(SnappicModel.translate("Ongelijke aantallen"), SnappicModel.translate("Het aantal foto's dat geupload moet worden komt niet overeen met het aantal gekozen foto's. Waarschijnlijk zitter er foto's tussen die niet goed werken."));
            } else {
                // Photo orders need no preceding call and start the task directly. Card and
                // wall-decoration orders send their data first, and the listener starts the task
                // on an ok reply.
                if (fotosGevonden && !eerstCallNodig) {
                    bestelling.setIsAanHetUploaden(true);
                    bestelling.saveDataToDatabaseForced();
                    uploadFoto = new UploadFoto();
                    uploadFoto.execute(dataArray);
                } else if (fotosGevonden && eerstCallNodig) {
                    if (bestelling.getSoort().equals("SOORT_BESTELLING_ANSICHTKAART")) verstuurKaartenData();
                    else if (bestelling.getSoort().equals("SOORT_BESTELLING_WANDDECORATIE")) verstuurWanddecoratieData();
                } else {
                    // Nothing to upload, for example when every photo was already uploaded.
                    // Setting max and the progress to 1 fills the bar to 100 % before the order is
                    // completed.
                    max = 1;
                    addProgress(1);
                    uploadenVoltooid();
                }
            }
        }
    }

    /**
     * Runs the uploads on a background thread over the single dataArray passed to execute.
     */
    private class UploadFoto extends AsyncTask<ArrayList<ArrayList<Object>>, Integer, String> {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(ArrayList<ArrayList<Object>>... params) {
            // Gives each entry up to five tries, 200 ms apart. A try that returns true only means
            // the request went through; success itself is counted by the listener from the
            // server's reply. An entry that fails all five tries is counted here in aantalMislukt.
            for (ArrayList<Object> fotoGegevens: params[0]) {
                if (shouldBreak || isCancelled()) break;
                boolean resultaat = false;
                for (int i = 0; i < 5; i++) {
                    if (shouldBreak || isCancelled()) break;
                    if (verstuurFoto(fotoGegevens)) {
                        resultaat = true;
                        break;
                    }
                    try {
                        // cancel(true) from onPause can interrupt this sleep. The exception is
                        // caught, and the next loop check sees isCancelled and stops.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A cancelled run counts no failure, because it did not really fail.
                if (!resultaat && !isCancelled()) aantalMislukt++;
            }
            // A run broken off by onPause shows no retry dialog. A task that onPause cancelled
            // stops and counts nothing more, even when onResume has cleared shouldBreak already.
            if (!shouldBreak && !isCancelled()) checkFotos();
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Sends the card's data as a one-element JSON array: design and text, kind, local card id,
     * frame and text colours as "r,g,b", and one object per delivery address. The ok reply in the
     * listener starts the photo uploads.
     */
    private void verstuurKaartenData() {
        JSONArray data = new JSONArray();
        JSONArray afleverAdressen = new JSONArray();
        JSONObject ansichtKaartData = new JSONObject();
        // The address handler is keyed by the card's own app id and is created directly instead of
        // through SnappicFactory.
        AnsichtKaartAfleveradresHandler ansichtKaartAfleveradresHandler = new AnsichtKaartAfleveradresHandler(ansichtKaart.getAppansichtkaartid());
        ArrayList<BaseObject> afleveradressen = ansichtKaartAfleveradresHandler.getAllObjects();
        for (BaseObject afleveradres: afleveradressen) {
            AnsichtKaartAfleveradres ansichtKaartAfleveradres = (AnsichtKaartAfleveradres) afleveradres;
            JSONObject afleveradresData = new JSONObject();
            // Street and house number are sent together in one field, separated by a space.
            JSON.addKeyValueToJSONObject(afleveradresData, "adres", ansichtKaartAfleveradres.getAdres() + " " + ansichtKaartAfleveradres.getHuisnummer());
            JSON.addKeyValueToJSONObject(afleveradresData, "land", ansichtKaartAfleveradres.getLand());
            JSON.addKeyValueToJSONObject(afleveradresData, "naam", ansichtKaartAfleveradres.getNaam());
            JSON.addKeyValueToJSONObject(afleveradresData, "persoonlijketekst", ansichtKaartAfleveradres.getPersoonlijkeTekst());
            JSON.addKeyValueToJSONObject(afleveradresData, "postcode", ansichtKaartAfleveradres.getPostcode());
            JSON.addKeyValueToJSONObject(afleveradresData, "woonplaats", ansichtKaartAfleveradres.getPlaats());
            afleverAdressen.put(afleveradresData);
        }
        // Both "ontwerp" and "tekst" take their value from getTekst().
        JSON.addKeyValueToJSONObject(ansichtKaartData, "ontwerp", ansichtKaart.getTekst());
        JSON.addKeyValueToJSONObject(ansichtKaartData, "soort", ansichtKaart.getSoort());
        JSON.addKeyValueToJSONObject(ansichtKaartData, "appansichtkaartenid", ansichtKaart.getAppansichtkaartid());
        JSON.addKeyValueToJSONObject(ansichtKaartData, "kleurkader", getColorInRGB(ansichtKaart.getKleurKader()));
        JSON.addKeyValueToJSONObject(ansichtKaartData, "kleurtekst", getColorInRGB(ansichtKaart.getKleurTekst()));
        JSON.addKeyValueToJSONObject(ansichtKaartData, "afleveradressen", afleverAdressen);
        JSON.addKeyValueToJSONObject(ansichtKaartData, "tekst", ansichtKaart.getTekst());
        data.put(ansichtKaartData);
        HashMap<String, Object> actionData = new HashMap<String, Object>(2);
        actionData.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
        actionData.put("ansichtkaarten", data.toString());
        CallCollector.addAction("ACTIE_PLAATS_ANSICHTKAARTDATA", actionData, 0, true);
    }

    /**
     * Sends one JSON object per wall-decoration row. Each local reference is translated into the
     * server's id for material, product, version, format, design, hanging system and finish, and a
     * reference that cannot be found is sent as "". The row's appid lets the server's reply map
     * field ids back to the rows.
     */
    private void verstuurWanddecoratieData() {
        JSONArray data = new JSONArray();
        JSONObject wanddecoratieData;
        WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
        ArrayList<BaseObject> wanddecoratieRegels = wanddecoratieRegelHandler.getAllObjects();
        int index = 0;
        for (BaseObject object: wanddecoratieRegels) {
            WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel) object;
            WanddecoratieMateriaal materiaal = (WanddecoratieMateriaal) SnappicFactory.getWanddecoratieMateriaalHandler().getObjectByID(wanddecoratieRegel.getMateriaalid());
            WanddecoratieProduct product = (WanddecoratieProduct) SnappicFactory.getWanddecoratieProductHandler().getObjectByID(wanddecoratieRegel.getProductid());
            // The version handler is scoped by the row's product, and the format handler on the
            // next line by the row's version, so each lookup is done within its parent.
            WanddecoratieUitvoering uitvoering = (WanddecoratieUitvoering) SnappicFactory.getWanddecoratieUitvoeringHandler(wanddecoratieRegel.getProductid()).getObjectByID(wanddecoratieRegel.getUitvoeringid());
            WanddecoratieFormaat formaat = (WanddecoratieFormaat) SnappicFactory.getWanddecoratieFormaatHandler(wanddecoratieRegel.getUitvoeringid()).getObjectByID(wanddecoratieRegel.getFormaatid());
            Ontwerp ontwerp = (Ontwerp) SnappicFactory.getOntwerpHandler().getObjectByID(wanddecoratieRegel.getOntwerpid());
            WanddecoratieOphangsysteem wanddecoratieOphangsysteem = (WanddecoratieOphangsysteem) SnappicFactory.getWanddecoratieOphangsysteemHandler().getObjectByID(wanddecoratieRegel.getOphangsysteemid());
            WanddecoratieAfwerking wanddecoratieAfwerking = (WanddecoratieAfwerking) SnappicFactory.getWanddecoratieAfwerkingHandler().getObjectByID(wanddecoratieRegel.getAfwerkingid());
            StringBuilder opties = new StringBuilder();
            if (null != wanddecoratieRegel.getOpties()) {
                // Turns the stored comma list of local option ids into a list of server option
                // ids. Example: "3,x,7", where only 3 exists locally, gives the server id of
                // option 3. "x" fails to parse, 7 finds no option, and an empty list gives "".
                String[] optieIDString = wanddecoratieRegel.getOpties().split(",");
                for (String id: optieIDString) {
                    Integer optieID = null;
                    try {
                        optieID = Integer.valueOf(id);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    try {
                        WanddecoratieOptie optie = (WanddecoratieOptie) SnappicFactory.getWanddecoratieOptieHandler().getObjectByID(optieID);
                        if (null != optie) {
                            if (opties.length() > 0) opties.append(",");
                            opties.append(optie.getSnappic_wd_optiesid());
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            wanddecoratieData = new JSONObject();
            JSON.addKeyValueToJSONObject(wanddecoratieData, "appid", wanddecoratieRegel.getAppid());
            JSON.addKeyValueToJSONObject(wanddecoratieData, "orientatie", wanddecoratieRegel.getOrientatie());
            JSON.addKeyValueToJSONObject(wanddecoratieData, "aantal", wanddecoratieRegel.getAantal());
            JSON.addKeyValueToJSONObject(wanddecoratieData, "lijnen", wanddecoratieRegel.getLijnen());
            JSON.addKeyValueToJSONObject(wanddecoratieData, "kleur", wanddecoratieRegel.getKleurKader());
            JSON.addKeyValueToJSONObject(wanddecoratieData, "opties", opties.toString());
            if (null != materiaal) JSON.addKeyValueToJSONObject(wanddecoratieData, "materiaalid", materiaal.getSnappic_wd_materialenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "materiaalid", "");
            if (null != product) JSON.addKeyValueToJSONObject(wanddecoratieData, "productid", product.getSnappic_wd_productenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "productid", "");
            if (null != uitvoering) JSON.addKeyValueToJSONObject(wanddecoratieData, "uitvoeringid", uitvoering.getSnappic_wd_producten_uitvoeringenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "uitvoeringid", "");
            if (null != formaat) JSON.addKeyValueToJSONObject(wanddecoratieData, "formaatid", formaat.getSnappic_wd_producten_formatenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "formaatid", "");
            if (null != ontwerp) JSON.addKeyValueToJSONObject(wanddecoratieData, "ontwerpid", ontwerp.getSnappic_ontwerpenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "ontwerpid", "");
            if (null != wanddecoratieOphangsysteem) JSON.addKeyValueToJSONObject(wanddecoratieData, "ophangsystemen", wanddecoratieOphangsysteem.getSnappic_wd_ophangsystemenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "ophangsystemen", "");
            if (null != wanddecoratieAfwerking) JSON.addKeyValueToJSONObject(wanddecoratieData, "afwerking", wanddecoratieAfwerking.getSnappic_wd_afwerkingenid());
            else JSON.addKeyValueToJSONObject(wanddecoratieData, "afwerking", "");
            // Places each row's object at the next index, in the handler's row order.
            JSON.addObjectToJSONArray(data, index, wanddecoratieData);
            index++;
        }
        HashMap<String, Object> actionData = new HashMap<String, Object>(2);
        actionData.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
        actionData.put("wanddecoratieregels", data.toString());
        CallCollector.addAction("ACTIE_PLAATS_WANDDECORATIEDATA", actionData, 0, true);
    }

    /**
     * Resolves a colour resource into its channels. Example: a colour of 0xFF102030 gives
     * "16,32,48".
     */
    private String getColorInRGB(int resourceColor) {
        int color = SnappicModel.getColorFromResources(resourceColor);
        return Color.red(color) + "," + Color.green(color) + "," + Color.blue(color);
    }

    /**
     * Delimiters of the multipart body. The boundary is built once per activity instance and is
     * written as "--" + boundary.
     */
    private final String lineEnd = "\r\n";
    private final String  twoHyphens = "--";
    private final String boundary =  "-----------------------------" + System.currentTimeMillis();

    /**
     * Writes one form part: its disposition header, a blank line, the value, and then the
     * delimiter line that opens the next part. The caller must write the first delimiter itself.
     * The file header that follows the last field needs no delimiter of its own, because the field
     * before it already wrote one. A null argument writes nothing.
     */
    private void addPostField(StringBuilder stringBuilder, String key, String value) {
        if ((null != stringBuilder) && (null != key) && (null != value)) {
            stringBuilder.append("Content-Disposition: form-data; name=\"");
            stringBuilder.append(key);
            stringBuilder.append("\"");
            stringBuilder.append(lineEnd);
            stringBuilder.append(lineEnd);
            stringBuilder.append(value);
            stringBuilder.append(lineEnd);
            stringBuilder.append(twoHyphens);
            stringBuilder.append(boundary);
            stringBuilder.append(lineEnd);
        }
    }

    /**
     * Posts one queued entry as multipart form data: the order's server id, fields for the photo's
     * kind, app details, and then the file as base64. Progress is reported in original-file bytes.
     * It returns true only when the whole body was written and the reply was read; the reply text
     * goes to callCollectorActionRunnable. Any exception returns false, and doInBackground then
     * retries.
     */
    private boolean verstuurFoto(ArrayList<Object> parameters) {
        File file = (File) parameters.get(0);
        Bestelling bestelling = (Bestelling) parameters.get(1);
        String originalPostData = (String) parameters.get(2);
        GekozenFoto foto = null;
        AnsichtKaartFoto ansichtKaartFoto = null;
        WanddecoratieRegelFotoPositie wanddecoratieRegelFoto = null;
        if (parameters.get(3) instanceof GekozenFoto) foto = (GekozenFoto) parameters.get(3);
        else if (parameters.get(3) instanceof AnsichtKaartFoto) {
            ansichtKaartFoto = (AnsichtKaartFoto) parameters.get(3);
        } else if (parameters.get(3) instanceof WanddecoratieRegelFotoPositie) {
            wanddecoratieRegelFoto = (WanddecoratieRegelFotoPositie) parameters.get(3);
        }
        // Becomes true once the full body has been written. The SocketException handler uses it to
        // add the file's length to max only for a request that was complete.
        boolean nogSuccesvol = false;
        FileInputStream fileInputStream = null;
        byte[] imageData;
        HttpURLConnection connection = null;
        DataOutputStream outputStream;
        StringBuilder postData;

        try {
            fileInputStream = new FileInputStream(file);
            URL url = new URL(CallCollector.getServerAdres());
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            postData = new StringBuilder(2000);
            postData.append(twoHyphens);
            postData.append(boundary);
            postData.append(lineEnd);
            addPostField(postData, "snappic_bestellingid", bestelling.getSnappic_bestellingenid());
            addPostField(postData, "metbase64encoding", String.valueOf(true));
            // Only photo orders carry a non-empty format JSON. Card and wall-decoration entries
            // pass "", so no jsondata field is sent for them.
            if ((null != originalPostData) && (!originalPostData.equals(""))) addPostField(postData, "jsondata", originalPostData);
            if (null != foto) {
                addPostField(postData, "fotoid", String.valueOf(foto.getAppfotoid()));
                addPostField(postData, "actions", "ACTIE_UPLOAD_FOTO_VOLLEDIGE_RESOLUTIE");
            } else if (null != ansichtKaartFoto) {
                addPostField(postData, "fotoid", String.valueOf(ansichtKaartFoto.getAppansichtkaartfotoid()));
                addPostField(postData, "positie", String.valueOf(ansichtKaartFoto.getPositie()));
                addPostField(postData, "appansichtkaartenid", String.valueOf(ansichtKaartFoto.getAppansichtkaartid()));
                addPostField(postData, "actions", "ACTIE_UPLOAD_ANSICHTKAART_FOTO_VOLLEDIGE_RESOLUTIE");
                if (ansichtKaartFoto.isUitsnede()) addPostField(postData, "uitsnede", "j");
                else addPostField(postData, "uitsnede", "");
                if (ansichtKaartFoto.isUitsnede()) {
                    addPostField(postData, "offsetx", String.valueOf(ansichtKaartFoto.getOffsetx()));
                    addPostField(postData, "offsety", String.valueOf(ansichtKaartFoto.getOffsety()));
                    addPostField(postData, "breedteuitsnede", String.valueOf(ansichtKaartFoto.getBreedteUitsnede()));
                    addPostField(postData, "hoogteuitsnede", String.valueOf(ansichtKaartFoto.getHoogteUitsnede()));
                }
            } else if (null != wanddecoratieRegelFoto) {
                WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
                WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel) wanddecoratieRegelHandler.getObjectByID(wanddecoratieRegelFoto.getKindid());
                // Without a matching row, the wanddecoratieregelveldid field is left out. In that
                // case the listener cannot resolve the row for this photo.
                if (null != wanddecoratieRegel) {
                    addPostField(postData, "wanddecoratieregelveldid", String.valueOf(wanddecoratieRegel.getVeldid()));
                }
                addPostField(postData, "positie", String.valueOf(wanddecoratieRegelFoto.getPositie()));
                addPostField(postData, "fotoid", String.valueOf(wanddecoratieRegelFoto.getID()));
                addPostField(postData, "actions", "ACTIE_UPLOAD_WANDDECORATIE_FOTO_VOLLEDIGE_RESOLUTIE");
                if (wanddecoratieRegelFoto.isUitsnede()) addPostField(postData, "uitsnede", "j");
                else addPostField(postData, "uitsnede", "");
                if (wanddecoratieRegelFoto.isUitsnede()) {
                    addPostField(postData, "offsetx", String.valueOf(wanddecoratieRegelFoto.getOffsetx()));
                    addPostField(postData, "offsety", String.valueOf(wanddecoratieRegelFoto.getOffsety()));
                    addPostField(postData, "breedteuitsnede", String.valueOf(wanddecoratieRegelFoto.getBreedteUitsnede()));
                    addPostField(postData, "hoogteuitsnede", String.valueOf(wanddecoratieRegelFoto.getHoogteUitsnede()));
                }
            }
            addPostField(postData, "huidigeversie", BaseModel.getStringFromResources(R.string.app_version));
            addPostField(postData, "os", "android");
            addPostField(postData, "appnaam", BaseModel.getStringFromResources(R.string.app_name_call_collector));

            // Upload het bestand
            String bestandHeader = "Content-Disposition: form-data; name=\"afbeelding\";filename=\""
                    + file.getName() + "\"" + lineEnd;

            // Reads the whole file into memory before encoding. The array is sized from
            // available(), and each 8192-byte chunk is copied in at offset i.
            imageData = new byte[fileInputStream.available()];
            byte[] buffer = new byte[8192];
            int bytesRead, i = 0;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, imageData, i, bytesRead);
                i += bytesRead;
            }

            fileInputStream.close();

            // Android's DEFAULT flag wraps the output with line breaks, so the encoded data is
            // about 4/3 of the file's size or a little more. Example: 3,000,000 bytes become
            // roughly 4,050,000.
            imageData = Base64.encode(imageData, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageData);

            // create a buffer of maximum size
            int bytesAvailable = byteArrayInputStream.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] verzendBuffer = new byte[bufferSize];

            // The bytes written after the form fields besides the image: the file header, the CRLF
            // after it, the CRLF after the data, and "--" + boundary + "--" + CRLF. Content-Length
            // matches what is written because writeBytes writes one byte per char.
            int trailSize = bestandHeader.length() + lineEnd.length() + lineEnd.length() + twoHyphens.length() + boundary.length() + twoHyphens.length() + lineEnd.length();
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length() + byteArrayInputStream.available() + trailSize));
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            // Fixed-length streaming sends the body without buffering all of it, but the bytes
            // written must equal this length exactly.
            connection.setFixedLengthStreamingMode(postData.length() + byteArrayInputStream.available() + trailSize);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(postData.toString());
            outputStream.writeBytes(bestandHeader);
            outputStream.writeBytes(lineEnd);
            // The ratio of original to encoded size, about 0.74. Each 1024-byte chunk then adds
            // about 758 to the progress, so a complete file adds about file.length(), as the
            // builders added to max.
            float delen = (float) file.length() / byteArrayInputStream.available();
            bytesRead = byteArrayInputStream.read(verzendBuffer, 0, bufferSize);

            boolean correct = true;
            while (bytesRead > 0) {
                try {
                    outputStream.write(verzendBuffer, 0, bytesRead);
                    float verzonden = bytesRead * delen;
                    addProgress(Math.round(verzonden));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    correct = false;
                } catch (ConnectException ce) {
                    ce.printStackTrace();
                    // Raises max by file.length() minus the encoded bytes still unread, so the
                    // progress already added for this file weighs less against the retry.
                    max += (file.length() - byteArrayInputStream.available());
                    correct = false;
                    break;
                } catch (Exception e) {
                    max += (file.length() - byteArrayInputStream.available());
                    e.printStackTrace();
                    correct = false;
                    break;
                }
                bytesAvailable = byteArrayInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = byteArrayInputStream.read(verzendBuffer, 0, bufferSize);
            }
            byteArrayInputStream.close();

            // A body that was not fully written is abandoned here, and the retry in doInBackground
            // resends the whole file.
            if (!correct) {
                outputStream.close();
                return false;
            }
            nogSuccesvol = true;
            // Ends the file part with CRLF, then writes the closing delimiter, whose trailing "--"
            // ends the multipart body.
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            InputStream inputStream = null;
            boolean eof = false;
            // An EOFException while opening the reply counts as a failed try and adds the file's
            // length to max, as a SocketException does.
            try {
                inputStream = connection.getInputStream();
            } catch ( EOFException eofEx ) {
                eofEx.printStackTrace();
                max += file.length();
                eof = true;
                nogSuccesvol = false;
            }
            if (!eof) {
                int ch;
                inputStream = connection.getInputStream();
                StringBuffer antwoordBuffer = new StringBuffer();
                while((ch = inputStream.read()) != -1) {
                    antwoordBuffer.append( (char)ch );
                }
                String antwoord = antwoordBuffer.toString();
                inputStream.close();
                outputStream.close();
                // Nothing is parsed after onDestroy, because that method clears
                // callCollectorActionRunnable.
                if (null != callCollectorActionRunnable) callCollectorActionRunnable.parseReceivedData(antwoord);
            }
        } catch (ConnectException ce) {
            ce.printStackTrace();
            return false;
        } catch (SocketException se) {
            if (nogSuccesvol) max += file.length();
            se.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Disconnects on every path, including the early return after an incomplete body.
            if (null != connection) connection.disconnect();
        }
        // Reaching this line without an exception still returns false when the reply hit an
        // EOFException.
        return nogSuccesvol;
    }
}

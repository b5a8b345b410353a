/*
 * Uploads the photos of the current order to a server, marks the order as uploaded and shows the
 * progress in bytes on a bar that shrinks its right margin as data goes out.
 * verschaalEnUploadFotos builds dataArray, a list of four-item entries (file, order, JSON string,
 * model object), for one of three order kinds. Card and wall-decoration orders first post their
 * order data through CallCollector, and only an ok response in callCollectorListener starts the
 * UploadFoto task. UploadFoto sends each entry with verstuurFoto as one multipart POST, with up to
 * five attempts, while the listener counts the per-photo results. When every photo is confirmed,
 * the status update is queued, and its ok response opens the payment choice screen; any failure
 * leads to a dialog that offers a complete retry.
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
import com.elrerel.fotolux.handlers.WanddecoratieRegelFotoPositieHandler;
import com.elrerel.fotolux.handlers.WanddecoratieRegelHandler;
import com.elrerel.fotolux.mainClasses.SnappicFactory;
import com.elrerel.fotolux.mainClasses.SnappicModel;
import com.elrerel.image.ImageManager;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
 * Lifecycle order matters here: onCreate loads the order and its handlers, onResume takes the wake
 * lock and registers the listener, and the first window focus starts the upload. onPause stops
 * everything, and a later onResume starts a fresh run.
 */
public class FotosUploadenActivityBackup extends BaseActivity {
	private TextView progressPercentage;
	private ImageView progressBar;
	private Button terug;
	/**
	 * Width of the progress bar, measured once the window has focus; addProgress treats it as the
	 * bar at 100%.
	 */
	private int orgineleBreedte;
	/**
	 * Progress denominator: the summed byte length of all files to send, raised further when an
	 * attempt fails part-way. It is 0 while the list is being built, which is why
	 * verschaalEnUploadFotos sets it to 100 for a moment before resetting it.
	 */
	private int max;
	/**
	 * Progress numerator, counted in original file bytes scaled from the encoded bytes written.
	 * Reset to 0 at the start of each run.
	 */
	private int progressTotaal;
	private Bestelling bestelling;
	/**
	 * Number of photos the order should send. It is compared with dataArray's size before anything
	 * is sent, and with the listener's success and failure counts to detect the end of a run.
	 */
	private int totaalAantalFotos;
	/**
	 * Incremented both by UploadFoto, for a photo that failed all attempts, and by the listener,
	 * for a non-ok or invalid response. Any value above 0 lets checkFotos offer a retry.
	 */
	private int aantalMislukt;
	/**
	 * Photos confirmed by an ok response in the listener; reaching totaalAantalFotos triggers
	 * uploadenVoltooid.
	 */
	private int aantalFotosGehad;
	/**
	 * True once any builder added at least one entry to dataArray; false means there is nothing to
	 * send and the run completes at once.
	 */
	private boolean fotosGevonden;
	/**
	 * Set by the card and wall-decoration builders when they find a file: their order data must be
	 * posted and acknowledged before any photo is sent. The photo builder never sets it.
	 */
	private boolean eerstCallNodig;
	/**
	 * Each inner list holds exactly four items in fixed order: the File, the order, the JSON
	 * string for jsondata (empty for cards and wall decoration) and the model object. verstuurFoto
	 * reads them by index.
	 */
	private ArrayList<ArrayList<Object>> dataArray;
	private GekozenFormaatHandler gekozenFormaatHandler;
	private GekozenFotoHandler gekozenFotoHandler;
	private AnsichtKaartFotoHandler ansichtKaartFotoHandler;
	private AnsichtKaart ansichtKaart;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Static so the upload thread sees onPause's stop request; onResume clears it again.
	 */
	public static boolean shouldBreak;
	/**
	 * Prevents a second retry dialog within one run; startUploaden clears it.
	 */
	private boolean alertGetoond;
	/**
	 * Key is the card soort, value the number of photo positions that soort uses; it is filled in
	 * onCreate.
	 */
	private SparseIntArray toegestaandeAantalFotosPerSoort;
	/**
	 * The running upload task, kept so onPause can cancel it; replaced each time a run starts the
	 * upload.
	 */
	private AsyncTask<ArrayList<ArrayList<Object>>, Integer, String> uploadFoto;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first upload starts here rather than in onResume because the bar's width is only
		// known after layout; isFromOnCreate limits this branch to the focus that follows
		// onCreate.
		if(hasFocus && isFromOnCreate) {
			final AnimationDrawable animationDrawable = (AnimationDrawable)progressBar.getDrawable();
			animationDrawable.setCallback(progressBar);
			animationDrawable.setVisible(true, true);
			animationDrawable.start();
			
			// Setting the right margin to the full width leaves the bar empty; addProgress shrinks
			// this margin as bytes are sent.
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
			orgineleBreedte = progressBar.getWidth();
			params.rightMargin = orgineleBreedte;
			progressBar.setLayoutParams(params);
			
			addProgress(0);
			startUploaden();
			
			// After 200 ms, if the starting intent carries true under iDealMelding, a fixed text
			// from the texts handler is shown in an OK-only alert; if that text is missing,
			// nothing is shown.
			SnappicModel.postDelayed(new Runnable(){
				@Override
				public void run(){
					Bundle bundle = FotosUploadenActivityBackup.this.getIntent().getExtras();
					if(bundle != null) {
						boolean iDealMelding = bundle.getBoolean("iDealMelding", false);
						if(iDealMelding) {
							Teksten iDeal = (Teksten)SnappicFactory.getTekstenHandler().getObjectByID(16);
							if(iDeal != null) {
								SnappicModel.makeAlertViewWithOnlyAnOKButton(iDeal.getTitel(), iDeal.getTekst());
							}
						}
					}
				}
			}, 200);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void backAction() {
		// The uploading flag is cleared and saved before leaving, so the order is no longer marked
		// as being uploaded. The overview is then opened with the same BESTELLING_SOORT extra this
		// screen was started with.
		if(bestelling != null) {
			bestelling.setIsAanHetUploaden(false);
			bestelling.saveDataToDatabaseForced();
		}
		
		Intent intent = new Intent(this, OverzichtBestellingActivity.class);
		intent.putExtra("BESTELLING_SOORT", getIntent().getStringExtra("BESTELLING_SOORT"));
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fotos_uploaden);
		
		// setUploadsVoorBestellingSoortAnsichtkaart sends only photos whose position is at most
		// this value. A soort missing from the table yields 0 from SparseIntArray.get, so none of
		// its photos are counted or sent.
		toegestaandeAantalFotosPerSoort = new SparseIntArray(8);
		toegestaandeAantalFotosPerSoort.put(1, 1);
		toegestaandeAantalFotosPerSoort.put(2, 2);
		toegestaandeAantalFotosPerSoort.put(3, 3);
		toegestaandeAantalFotosPerSoort.put(4, 3);
		toegestaandeAantalFotosPerSoort.put(5, 4);
		toegestaandeAantalFotosPerSoort.put(6, 5);
		toegestaandeAantalFotosPerSoort.put(7, 2);
		toegestaandeAantalFotosPerSoort.put(8, 2);
		
		Teksten uitleg = (Teksten)SnappicFactory.getTekstenHandler().getObjectByID(5);
		// The order is found by the BESTELLING_SOORT extra. The photo and card handlers depend on
		// it, so they stay null when no order is found, and the screen leaves again at the end of
		// onCreate.
		bestelling = SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload(getIntent().getStringExtra("BESTELLING_SOORT"));
		if(bestelling != null) {
			gekozenFotoHandler = SnappicFactory.getGekozenFotoHandler(bestelling.getBestellingID());
			// The card photo handler is only created for an order that has a card; card uploads
			// are skipped while it is null.
			ansichtKaart = SnappicFactory.getAnsichtKaartHandler(bestelling.getID()).getAnsichtKaart();
			if(ansichtKaart != null) {
				ansichtKaartFotoHandler = SnappicFactory.getAnsichtKaartFotoHandler(ansichtKaart.getID());
			}
		}
		
		if(uitleg != null) {
			((TextView)findViewById(R.id.titelFotosUploaden)).setText(uitleg.getTitel());
			((TextView)findViewById(R.id.tekstFotosUploaden)).setText(uitleg.getTekst());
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
		
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The dim-screen wake lock keeps the device awake while the upload runs; onResume acquires
        // it and onPause releases it, always in pairs.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        
        // Leaving here does not stop the lifecycle calls that follow, so onResume and onPause
        // still run; verschaalEnUploadFotos does nothing while the order is null.
        if(bestelling == null) {
        	backAction();
        }
	}
	
	@Override
	protected void onPause() {
		// Mirrors onResume: releases the wake lock, stops receiving server responses and stops the
		// task, so no further photo or attempt starts while the screen is away.
		wakeLock.release();
		
		CallCollector.removeCallCollectorListener(callCollectorListener);
		
		shouldBreak = true;
		if(uploadFoto != null) {
			// cancel(true) interrupts the task thread, which can cut a pause between attempts
			// short. The loop itself stops through shouldBreak and isCancelled.
			uploadFoto.cancel(true);
			uploadFoto = null;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		wakeLock.acquire();
		CallCollector.addCallCollectorListener(callCollectorListener);
		
		shouldBreak = false;
		// Later resumes start a fresh run here, rebuilding dataArray and resetting all counters.
		// Photo orders skip photos already marked as uploaded.
		if(!isFromOnCreate) {
			startUploaden();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// With the views set to null, addProgress and its posted runnable skip drawing if the
		// upload thread still reports progress after destruction.
		terug = null;
		progressBar = null;
		progressPercentage = null;
		bestelling = null;
		gekozenFormaatHandler = null;
		wakeLock = null;
		gekozenFotoHandler = null;
		super.onDestroy();
	}
	
	/**
	 * Adds aantal to progressTotaal and redraws the bar as the fraction progressTotaal/max of its
	 * full width. Example: width 400, max 2000, total 500 gives factor 0.25, right margin 400 -
	 * 100 = 300 and the text "25 %".
	 */
	private void addProgress(int aantal) {
		if(progressBar != null) {
			progressTotaal += aantal;
			float factor = progressTotaal / (float)max;
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
			params.rightMargin = (int)(orgineleBreedte - (orgineleBreedte * factor));
			// A total beyond max, possible after extra attempts, would give a negative margin; it
			// is clamped so the bar stops at full width.
			if(params.rightMargin < 0) {
				params.rightMargin = 0;
			}
			
			// This method is also called from the upload task's thread, so the margin is computed
			// here and only the view changes are posted to the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					if(progressBar != null) {
						progressBar.setLayoutParams(params);
					}
					if(progressPercentage != null) {
						progressPercentage.setText(String.format("%.0f %s", (progressTotaal/(float)max)*100, "%"));
					}
				}
			});
		}
	}
	
	/**
	 * Called when a run ends: by UploadFoto after its loop, and by the listener once successes
	 * plus failures equal totaalAantalFotos. It does nothing if there are no failures or
	 * SnappicModel has no context for the dialog.
	 */
	private void checkFotos() {
		if(aantalMislukt > 0 && SnappicModel.getContext() != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(SnappicModel.getContext());
			
			Teksten tekst = (Teksten)SnappicFactory.getTekstenHandler().getObjectByID(31);
			if(tekst != null) {
				builder.setTitle(tekst.getTitel());
				builder.setMessage(tekst.getTekst());
			}
			
			// Nee only closes the dialog. Ja runs startUploaden on the UI thread, which resets
			// every counter and rebuilds dataArray before sending again.
			builder.setNegativeButton(SnappicModel.translate("Nee"), null);
			builder.setPositiveButton(SnappicModel.translate("Ja"), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Runnable runnable = new Runnable(){
						@Override
						public void run(){
							startUploaden();
						}
					};
					
					FotosUploadenActivityBackup.this.runOnUiThread(runnable);
				}
			});
			
			final Runnable runnable = new Runnable(){
				@Override
				public void run(){
					alertGetoond = true;
					builder.create().show();
				}
			};
			
			// Both end paths can report the same run; alertGetoond is set when the dialog is
			// shown, so later calls in that run show nothing.
			if(!alertGetoond) {
				runOnUiThread(runnable);
			}
		}
	}
	
	/**
	 * Clearing alertGetoond first lets the new run show its own retry dialog.
	 */
	private void startUploaden() {
		alertGetoond = false;
		verschaalEnUploadFotos();
	}
	
	/**
	 * The uploaded status is stored locally first, then the status update is queued through
	 * CallCollector. The listener only moves on to payment when that action's response is ok.
	 */
	private void uploadenVoltooid() {
		if(bestelling != null) {
			bestelling.setStatus("STATUS_GEUPLOAD");
			bestelling.saveDataToDatabaseForced();
			
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
			params.put("status", bestelling.getStatus());
			
			CallCollector.addAction("ACTIE_UPDATE_STATUS_BESTELLING", params, 0, true);
		}
	}
	
	/**
	 * The BESTELLING_SOORT extra is taken from the activity SnappicModel reports, not from this
	 * one. If that activity or its intent is missing, no screen is opened.
	 */
	private void bestellingKlaar() {
		final Runnable runnable = new Runnable(){
			@Override
			public void run(){
				Intent intent = new Intent(SnappicModel.getContext(), BetaalKeuzeActivity.class);
				Activity activity = SnappicModel.getActivity();
				if(activity != null && activity.getIntent() != null) {
					intent.putExtra("BESTELLING_SOORT", activity.getIntent().getStringExtra("BESTELLING_SOORT"));
					FotosUploadenActivityBackup.this.startActivity(intent);
				}
			}
		};
		
		runOnUiThread(runnable);
	}
	
	/**
	 * Unlike the photo builder, this one does not check whether a photo is already uploaded, so a
	 * retry sends every card photo again.
	 */
	private void setUploadsVoorBestellingSoortAnsichtkaart() {
		if(ansichtKaartFotoHandler != null) {
			int maxAantalFotos = toegestaandeAantalFotosPerSoort.get(ansichtKaart.getSoort());
			dataArray = new ArrayList<ArrayList<Object>>(maxAantalFotos);
			AnsichtKaartFoto ansichtKaartFoto;
			File file;
			for(BaseObject object : ansichtKaartFotoHandler.getAllObjects()) {
				ansichtKaartFoto = (AnsichtKaartFoto)object;
				// Example: soort 5 allows 4 positions, so a photo at position 5 is neither counted
				// nor added.
				if(ansichtKaartFoto.getPositie() <= maxAantalFotos) {
					file = new File(ansichtKaartFoto.getData());
					// A photo whose file is missing is still counted in totaalAantalFotos but not
					// added, so verschaalEnUploadFotos stops with the unequal-counts alert.
					if(file.isFile()) {
						eerstCallNodig = true;
						max += file.length();
						final ArrayList<Object> gegevens = new ArrayList<Object>(4);
						gegevens.add(file);
						gegevens.add(bestelling);
						gegevens.add("");
						gegevens.add(ansichtKaartFoto);
						dataArray.add(gegevens);
						fotosGevonden= true;
					}
					totaalAantalFotos++;
				}
			}
		}
	}
	
	/**
	 * Builds one entry for each chosen photo not yet marked as uploaded, with a jsondata string
	 * that lists its chosen formats. This is the only kind that sends without a preceding data
	 * call.
	 */
	private void setUploadsVoorBestellingSoortFoto() {
		GekozenFotoHandler gekozenFotoHandler = SnappicFactory.getGekozenFotoHandler(bestelling.getBestellingID());
		final ArrayList<BaseObject> gekozenFotos = gekozenFotoHandler.getAllObjects();
		dataArray = new ArrayList<ArrayList<Object>>(gekozenFotos.size());
		for(BaseObject gekozenFotoBaseObject : gekozenFotos) {
			GekozenFoto gekozenFoto = (GekozenFoto)gekozenFotoBaseObject;
			if(!gekozenFoto.isGeupload()) {
				// A stored width of 0 means the original size is not known yet. It is read from
				// the file's bitmap options and saved, so later runs skip this step.
				if(gekozenFoto.getOrgineleBreedte() == 0) {
					final BitmapFactory.Options options = ImageManager.getBitmapImageOptions(gekozenFoto.getData());
					gekozenFoto.setOrgineleBreedte(options.outWidth);
					gekozenFoto.setOrgineleHoogte(options.outHeight);
					gekozenFoto.saveDataToDatabase();
				}
				
				gekozenFormaatHandler = SnappicFactory.getGekozenFormaatHandler(gekozenFoto.getAppfotoid());
				final ArrayList<BaseObject> gekozenFormaten = gekozenFormaatHandler.getAllObjects();
				// Example: one format gives {"data":
				// [{"appformaatid":"12","formaat":"10x15","formaatid":"4","aantal":"2"}]}, with a
				// comma between the objects of several formats. A format whose record cannot be
				// found is left out.
				String dataString = "";
				for(BaseObject gekozenFormaatBaseObject : gekozenFormaten) {
					GekozenFormaat gekozenFormaat = (GekozenFormaat)gekozenFormaatBaseObject;
					Formaat formaat = (Formaat)SnappicFactory.getFormaatHandler().getObjectByID(gekozenFormaat.getFormaatID());
					if(formaat != null) {
						if(!dataString.equals("")) {
							dataString += ",";
						}
						dataString = String.format("%s{\"appformaatid\":\"%s\",\"formaat\":\"%s\",\"formaatid\":\"%s\",\"aantal\":\"%s\"", dataString, gekozenFormaat.getAppformaatid(), formaat.getOmschrijving(), gekozenFormaat.getFormaatID(), gekozenFormaat.getAantal());
						if(gekozenFormaat.isUitsnede()) {
							dataString = String.format("%s,\"uitsnede\":\"%s\"", dataString, gekozenFormaat.isUitsnede());
							// The stored offsets are sent negated, for example an offsetx of -20
							// goes out as "20"; the crop fields are only added when uitsnede is
							// set.
							dataString = String.format("%s,\"offsetx\":\"%s\"", dataString, gekozenFormaat.getOffsetx() * - 1);
							dataString = String.format("%s,\"offsety\":\"%s\"", dataString, gekozenFormaat.getOffsety() * - 1);
							dataString = String.format("%s,\"breedteuitsnede\":\"%s\"", dataString, gekozenFormaat.getBreedteUitsnede());
							dataString = String.format("%s,\"hoogteuitsnede\":\"%s\"", dataString, gekozenFormaat.getHoogteUitsnede());
						}
						dataString += "}";
					}
				}
				dataString = String.format("{\"data\": [%s]}", dataString);
				
				final File file = new File(gekozenFoto.getData());
				// A photo is sent only if its file exists and it has at least one chosen format.
				// Otherwise it is counted but not added, which makes the counts differ.
				if(file.isFile() && gekozenFormaten.size() > 0) {
					max += file.length();
					final ArrayList<Object> gegevens = new ArrayList<Object>(4);
					gegevens.add(file);
					gegevens.add(bestelling);
					gegevens.add(dataString);
					gegevens.add(gekozenFoto);	
					dataArray.add(gegevens);
					fotosGevonden = true;
				}
				totaalAantalFotos++;
			}
		}
	}
	
	/**
	 * Builds one entry for each photo position of each wall-decoration rule of the order. The
	 * rules themselves are posted first by verstuurWanddecoratieData.
	 */
	private void setUploadsVoorBestellingSoortWanddecoratie() {
		final WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
		final ArrayList<BaseObject> wanddecoratieRegels = wanddecoratieRegelHandler.getAllObjects();
		dataArray = new ArrayList<ArrayList<Object>>(wanddecoratieRegels.size());
		
		WanddecoratieRegelFotoPositieHandler wanddecoratieRegelFotoPositieHandler;
		for(BaseObject baseObject : wanddecoratieRegels) {
			final WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel)baseObject;
			wanddecoratieRegelFotoPositieHandler = SnappicFactory.getWanddecoratieRegelFotoPositieHandler(wanddecoratieRegel.getID());
			final ArrayList<BaseObject> gekozenFotos = wanddecoratieRegelFotoPositieHandler.getAllObjects();
			for(BaseObject gekozenFotoBaseObject : gekozenFotos) {
				final WanddecoratieRegelFotoPositie wanddecoratieRegelFotoPositie = (WanddecoratieRegelFotoPositie)gekozenFotoBaseObject;
				final File file = new File(wanddecoratieRegelFotoPositie.getAfbeeldingLocatie());
				// A file that exists but cannot be read is counted without being added, which
				// makes the counts differ.
				if(file.isFile() && file.canRead()) {
					eerstCallNodig = true;
					max += file.length();
					final ArrayList<Object> gegevens = new ArrayList<Object>(4);
					gegevens.add(file);
					gegevens.add(bestelling);
					gegevens.add("");
					gegevens.add(wanddecoratieRegelFotoPositie);
					dataArray.add(gegevens);
					fotosGevonden = true;
				}
				totaalAantalFotos++;
			}
		}
	}
	
	/**
	 * Resets the run state, builds dataArray for the order's kind, then picks one of four
	 * outcomes: alert on unequal counts, direct upload, data call first, or immediate completion.
	 */
	private void verschaalEnUploadFotos() {
		if(bestelling != null) {
			totaalAantalFotos = 0;
			aantalMislukt = 0;
			aantalFotosGehad = 0;
			// With progressTotaal 0 and max 100, addProgress draws an empty bar and "0 %". max is
			// set back to 0 afterwards so the builders can sum the file lengths into it.
			max = 100;
			progressTotaal = 0;
			addProgress(0);
			max = 0;
			fotosGevonden = false;
			eerstCallNodig = false;
			
			if(bestelling.getSoort().equals("SOORT_BESTELLING_FOTOS")) {
				setUploadsVoorBestellingSoortFoto();
			} else if(bestelling.getSoort().equals("SOORT_BESTELLING_ANSICHTKAART")) {
				setUploadsVoorBestellingSoortAnsichtkaart();
			} else if(bestelling.getSoort().equals("SOORT_BESTELLING_WANDDECORATIE")) {
				setUploadsVoorBestellingSoortWanddecoratie();
			}
			
			// Nothing is sent in this case; the order stays as it was until a later run, for
			// example the next onResume.
			if(totaalAantalFotos != dataArray.size()) {
				SnappicModel.makeAlertViewWithOnlyAnOKButton(SnappicModel.translate("Ongelijke aantallen"), SnappicModel.translate("Het aantal foto's dat geupload moet worden komt niet overeen met het aantal gekozen foto's. Waarschijnlijk zitter er foto's tussen die niet goed werken."));
			} else if(fotosGevonden && !eerstCallNodig) {
				bestelling.setIsAanHetUploaden(true);
				bestelling.saveDataToDatabaseForced();
			
				uploadFoto = new UploadFoto();
				uploadFoto.execute(dataArray);
			} else if(fotosGevonden && eerstCallNodig) {
				if(bestelling.getSoort().equals("SOORT_BESTELLING_ANSICHTKAART")) {
					verstuurKaartenData();
				} else if(bestelling.getSoort().equals("SOORT_BESTELLING_WANDDECORATIE")) {
					verstuurWanddecoratieData();
				}
			} else {
				max = 1;
				addProgress(1);
				
				uploadenVoltooid();
			}
		}
	}
	
	/**
	 * Builds a JSON array with a single card object, including its delivery addresses, and queues
	 * it as ACTIE_PLAATS_ANSICHTKAARTDATA. The photos follow only after the listener sees an ok
	 * response for that action.
	 */
	private void verstuurKaartenData() {
		final JSONArray ansichtkaartenArray = new JSONArray();
		final JSONArray afleveradressenArray = new JSONArray();
		final JSONObject ansichtKaartData = new JSONObject();
		
		AnsichtKaartAfleveradresHandler afleveradresHandler = new AnsichtKaartAfleveradresHandler(ansichtKaart.getAppansichtkaartid());
		AnsichtKaartAfleveradres afleveradres;
		JSONObject afleveradresData;
		for(BaseObject afleveradresObject : afleveradresHandler.getAllObjects()) {
			afleveradres = (AnsichtKaartAfleveradres)afleveradresObject;
			afleveradresData = new JSONObject();
			// Street and house number are joined with a single space into one adres value.
			JSON.addKeyValueToJSONObject(afleveradresData, "adres", afleveradres.getAdres() + " " + afleveradres.getHuisnummer());
			JSON.addKeyValueToJSONObject(afleveradresData, "land", afleveradres.getLand());
			JSON.addKeyValueToJSONObject(afleveradresData, "naam", afleveradres.getNaam());
			JSON.addKeyValueToJSONObject(afleveradresData, "persoonlijketekst", afleveradres.getPersoonlijkeTekst());
			JSON.addKeyValueToJSONObject(afleveradresData, "postcode", afleveradres.getPostcode());
			JSON.addKeyValueToJSONObject(afleveradresData, "woonplaats", afleveradres.getPlaats());
			afleveradressenArray.put(afleveradresData);
		}
		
		JSON.addKeyValueToJSONObject(ansichtKaartData, "ontwerp", ansichtKaart.getTekst());
		JSON.addKeyValueToJSONObject(ansichtKaartData, "soort", ansichtKaart.getSoort());
		JSON.addKeyValueToJSONObject(ansichtKaartData, "appansichtkaartenid", ansichtKaart.getAppansichtkaartid());
		// The stored frame and text colors are color resource ids; getColorInRGB turns each into
		// an "r,g,b" string.
		JSON.addKeyValueToJSONObject(ansichtKaartData, "kleurkader", getColorInRGB(ansichtKaart.getKleurKader()));
		JSON.addKeyValueToJSONObject(ansichtKaartData, "kleurtekst", getColorInRGB(ansichtKaart.getKleurTekst()));
		JSON.addKeyValueToJSONObject(ansichtKaartData, "afleveradressen", afleveradressenArray);
		JSON.addKeyValueToJSONObject(ansichtKaartData, "tekst", ansichtKaart.getTekst());
		ansichtkaartenArray.put(ansichtKaartData);
		
		final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
		hashMap.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
		hashMap.put("ansichtkaarten", ansichtkaartenArray.toString());
		
		CallCollector.addAction("ACTIE_PLAATS_ANSICHTKAARTDATA", hashMap, 0, true);
	}
	
	/**
	 * Builds one JSON object per wall-decoration rule, mapping the app's ids to the matching
	 * server ids, and queues them as ACTIE_PLAATS_WANDDECORATIEDATA.
	 */
	private void verstuurWanddecoratieData() {
		final JSONArray wanddecoratieregelsArray = new JSONArray();
		final WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
		WanddecoratieMateriaal wanddecoratieMateriaal;
		WanddecoratieProduct wanddecoratieProduct;
		WanddecoratieUitvoering wanddecoratieUitvoering;
		WanddecoratieFormaat wanddecoratieFormaat;
		Ontwerp ontwerp;
		WanddecoratieOphangsysteem wanddecoratieOphangsysteem;
		WanddecoratieAfwerking wanddecoratieAfwerking;
		WanddecoratieOptie wanddecoratieOptie;
		
		final ArrayList<BaseObject> wanddecoratieRegelObjects = wanddecoratieRegelHandler.getAllObjects();
		// count is the index at which each rule's object is placed in the array, so rules keep
		// their handler order.
		int count = 0;
		for(BaseObject wanddecoratieRegelObject : wanddecoratieRegelObjects) {
			final WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel)wanddecoratieRegelObject;
			
			wanddecoratieMateriaal = (WanddecoratieMateriaal)SnappicFactory.getWanddecoratieMateriaalHandler().getObjectByID(wanddecoratieRegel.getMateriaalid());
			wanddecoratieProduct = (WanddecoratieProduct)SnappicFactory.getWanddecoratieProductHandler().getObjectByID(wanddecoratieRegel.getProductid());
			// Uitvoering is looked up within the rule's product, and formaat within the
			// uitvoering, so each lookup depends on the id above it.
			wanddecoratieUitvoering = (WanddecoratieUitvoering)SnappicFactory.getWanddecoratieUitvoeringHandler(wanddecoratieRegel.getProductid()).getObjectByID(wanddecoratieRegel.getUitvoeringid());
			wanddecoratieFormaat = (WanddecoratieFormaat)SnappicFactory.getWanddecoratieFormaatHandler(wanddecoratieRegel.getUitvoeringid()).getObjectByID(wanddecoratieRegel.getFormaatid());
			ontwerp = (Ontwerp)SnappicFactory.getOntwerpHandler().getObjectByID(wanddecoratieRegel.getOntwerpid());
			wanddecoratieOphangsysteem = (WanddecoratieOphangsysteem)SnappicFactory.getWanddecoratieOphangsysteemHandler().getObjectByID(wanddecoratieRegel.getOphangsysteemid());
			wanddecoratieAfwerking = (WanddecoratieAfwerking)SnappicFactory.getWanddecoratieAfwerkingHandler().getObjectByID(wanddecoratieRegel.getAfwerkingid());
			
			
			// Example: opties "3,x,7" skips "x" as not a number, looks up 3 and 7, drops any id
			// without a record, and joins the server option ids of the rest with commas.
			final StringBuilder wanddecoratieOptiesAppId = new StringBuilder();
			if(wanddecoratieRegel.getOpties() != null) {
				final String[] optiesArray = wanddecoratieRegel.getOpties().split(",");
				Integer optieInt;
				for(String optieString : optiesArray) {
					optieInt = null;
					try {
						optieInt = Integer.valueOf(optieString);
					} catch (NumberFormatException e) {
					}
					
					if(optieInt != null) {
						wanddecoratieOptie = (WanddecoratieOptie)SnappicFactory.getWanddecoratieOptieHandler().getObjectByID(optieInt);
						if(wanddecoratieOptie != null) {
							if(wanddecoratieOptiesAppId.length() > 0) {
								wanddecoratieOptiesAppId.append(",");
							}
							wanddecoratieOptiesAppId.append(wanddecoratieOptie.getSnappic_wd_optiesid());
						}
					}
				}
			}
			
			final JSONObject wanddecoratieregelsObject = new JSONObject();
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "appid", wanddecoratieRegel.getAppid());
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "orientatie", wanddecoratieRegel.getOrientatie());
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "aantal", wanddecoratieRegel.getAantal());
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "lijnen", wanddecoratieRegel.getLijnen());
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "kleur", wanddecoratieRegel.getKleurKader());
			JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "opties", wanddecoratieOptiesAppId.toString());
			
			// A referenced record that cannot be found is sent as an empty string rather than left
			// out, so every one of these keys is always present.
			if(wanddecoratieMateriaal != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "materiaalid", wanddecoratieMateriaal.getSnappic_wd_materialenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "materiaalid", "");
			}
			
			if(wanddecoratieProduct != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "productid", wanddecoratieProduct.getSnappic_wd_productenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "productid", "");
			}
			
			if(wanddecoratieUitvoering != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "uitvoeringid", wanddecoratieUitvoering.getSnappic_wd_producten_uitvoeringenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "uitvoeringid", "");
			}
			
			if(wanddecoratieFormaat != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "formaatid", wanddecoratieFormaat.getSnappic_wd_producten_formatenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "formaatid", "");
			}
			
			if(ontwerp != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "ontwerpid", ontwerp.getSnappic_ontwerpenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "ontwerpid", "");
			}
			
			if(wanddecoratieOphangsysteem != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "ophangsystemen", wanddecoratieOphangsysteem.getSnappic_wd_ophangsystemenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "ophangsystemen", "");
			}
			
			if(wanddecoratieAfwerking != null) {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "afwerking", wanddecoratieAfwerking.getSnappic_wd_afwerkingenid());
			} else {
				JSON.addKeyValueToJSONObject(wanddecoratieregelsObject, "afwerking", "");
			}
			
			JSON.addObjectToJSONArray(wanddecoratieregelsArray, count, wanddecoratieregelsObject);
			count++;
		}
		
		// The response to this action carries appid/veldid pairs that the listener stores on the
		// rules. verstuurFoto sends the veldid with each photo, which is why the photos wait for
		// this call.
		final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
		hashMap.put("snappic_bestellingid", bestelling.getSnappic_bestellingenid());
		hashMap.put("wanddecoratieregels", wanddecoratieregelsArray.toString());
		
		CallCollector.addAction("ACTIE_PLAATS_WANDDECORATIEDATA", hashMap, 0, true);
	}
	
	/**
	 * Resolves a color resource and returns its red, green and blue parts as decimals; for example
	 * 0xFF336699 gives "51,102,153". Alpha is dropped.
	 */
	private String getColorInRGB(int resource) {
		final int kleurInt = SnappicModel.getColorFromResources(resource);
		return Color.red(kleurInt) + "," + Color.green(kleurInt) + "," + Color.blue(kleurInt);
	}
	
	/**
	 * Sends one dataArray entry as a single multipart/form-data POST and returns whether the
	 * exchange completed without an exception. Every failure is caught and returned as false, so
	 * UploadFoto can retry; progress and max are updated along the way.
	 */
	private boolean verstuurFoto(ArrayList<Object> fotoGegevens) {
		final File foto = (File)fotoGegevens.get(0);
		final Bestelling bestellingDitObject = (Bestelling)fotoGegevens.get(1);
		final String data = (String)fotoGegevens.get(2);
		// At most one of these three is non-null, picked by the runtime type of the fourth item;
		// that choice decides which extra form fields are written.
		final GekozenFoto gekozenFoto = fotoGegevens.get(3) instanceof GekozenFoto ? (GekozenFoto)fotoGegevens.get(3) : null;
		final AnsichtKaartFoto ansichtKaartFoto = fotoGegevens.get(3) instanceof AnsichtKaartFoto ? (AnsichtKaartFoto)fotoGegevens.get(3) : null;
		final WanddecoratieRegelFotoPositie wanddecoratieRegelFotoPositie = fotoGegevens.get(3) instanceof WanddecoratieRegelFotoPositie ? (WanddecoratieRegelFotoPositie)fotoGegevens.get(3) : null;
		
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		byte[] bufferBytes;
        byte[] buffer;
        int bytesRead, bytesAvailable, bufferSize;
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary =  "*****";
        // Encoded bytes are written in chunks of at most 1024. The 8192-byte buffer is only used
        // to read the file.
        final int maxBufferSize = 1024;
        buffer = new byte[8192];
        boolean uploaded = true;
        byte[] sourceBytes = null;
        FileInputStream fileInputStream = null;
        final String urlServer = "https://www.photo-upload.example/appdata/requestHandler.php";
        
        try
        {
            fileInputStream = new FileInputStream(foto);
            final URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked streaming lets the body be sent without a length known up front, in
            // 1024-byte chunks.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            outputStream = new DataOutputStream(connection.getOutputStream());
            // Every text field follows the same pattern: Content-Disposition, Content-Type and
            // Content-Length headers, an empty line, the value, then the next boundary line. The
            // opening boundary is written once here.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            
            final String bestellingId = bestellingDitObject.getSnappic_bestellingenid();
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "snappic_bestellingid" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + bestellingId.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(bestellingId + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            // Always "true", matching the Base64 encoding applied to the file further down.
            final String metBase64Encoding = String.valueOf(true);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "metbase64encoding" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + metBase64Encoding.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(metBase64Encoding + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            // Only photo orders carry jsondata; the other builders put an empty string in the
            // entry.
            if(data != null && !data.equals("")) {
            	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "jsondata" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + data.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(data + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            }
            
            // For a chosen photo, fotoid is its app photo id and actions names the photo upload;
            // the listener's response for that action uses fotoid to mark the photo as uploaded.
            if(gekozenFoto != null) {
            	final String fotoid = String.valueOf(gekozenFoto.getAppfotoid());
            	
            	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "fotoid" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + fotoid.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(fotoid + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                final String waarde = "ACTIE_UPLOAD_FOTO_VOLLEDIGE_RESOLUTIE";
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "actions" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + waarde.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(waarde + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            } else if(ansichtKaartFoto != null) {
            	final String fotoid = String.valueOf(ansichtKaartFoto.getAppansichtkaartfotoid());
            	
            	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "fotoid" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + fotoid.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(fotoid + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                String positie = String.valueOf(ansichtKaartFoto.getPositie());
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "positie" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + positie.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(positie + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                String appansichtkaartid = String.valueOf(ansichtKaartFoto.getAppansichtkaartid());
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "appansichtkaartenid" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + appansichtkaartid.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(appansichtkaartid + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                final String waarde = "ACTIE_UPLOAD_ANSICHTKAART_FOTO_VOLLEDIGE_RESOLUTIE";
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "actions" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + waarde.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(waarde + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                // uitsnede is "j" when a crop is set and empty otherwise; the four crop fields are
                // added only in the first case.
                String uitsnede = ansichtKaartFoto.isUitsnede() ? "j" : "";
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "uitsnede" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + uitsnede.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(uitsnede + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                if(ansichtKaartFoto.isUitsnede()) {
                	String offsetx = String.valueOf(ansichtKaartFoto.getOffsetx());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "offsetx" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + offsetx.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(offsetx + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String offsety = String.valueOf(ansichtKaartFoto.getOffsety());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "offsety" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + offsety.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(offsety + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String breedteuitsnede = String.valueOf(ansichtKaartFoto.getBreedteUitsnede());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "breedteuitsnede" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + breedteuitsnede.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(breedteuitsnede + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String hoogteuitsnede = String.valueOf(ansichtKaartFoto.getHoogteUitsnede());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "hoogteuitsnede" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + hoogteuitsnede.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(hoogteuitsnede + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                }
            } else if(wanddecoratieRegelFotoPositie != null) {
            	// The rule's veldid was stored by the listener after
            	// ACTIE_PLAATS_WANDDECORATIEDATA. If the rule cannot be found, this field is left
            	// out and the rest is still sent.
            	WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel)SnappicFactory.getWanddecoratieRegelHandler(bestellingDitObject.getBestellingID()).getObjectByID(wanddecoratieRegelFotoPositie.getKindid());
            	if(wanddecoratieRegel != null) {
            		String veldid = String.valueOf(wanddecoratieRegel.getVeldid());
	            	
	            	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "wanddecoratieregelveldid" + "\"" + lineEnd);
	                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
	                outputStream.writeBytes("Content-Length: " + veldid.length() + lineEnd);
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(veldid + lineEnd);
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            	}
            	
            	String positie = String.valueOf(wanddecoratieRegelFotoPositie.getPositie());
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "positie" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + positie.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(positie + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            	// fotoid here is the position record's own ID, which the listener's response
            	// handling looks up again under the rule found by its veldid.
            	final String fotoid = String.valueOf(wanddecoratieRegelFotoPositie.getID());
            	
            	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "fotoid" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + fotoid.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(fotoid + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                final String waarde = "ACTIE_UPLOAD_WANDDECORATIE_FOTO_VOLLEDIGE_RESOLUTIE";
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "actions" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + waarde.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(waarde + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                String uitsnede = wanddecoratieRegelFotoPositie.isUitsnede() ? "j" : "";
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "uitsnede" + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                outputStream.writeBytes("Content-Length: " + uitsnede.length() + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(uitsnede + lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                
                if(wanddecoratieRegelFotoPositie.isUitsnede()) {
                	String offsetx = String.valueOf(wanddecoratieRegelFotoPositie.getOffsetx());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "offsetx" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + offsetx.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(offsetx + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String offsety = String.valueOf(wanddecoratieRegelFotoPositie.getOffsety());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "offsety" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + offsety.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(offsety + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String breedteuitsnede = String.valueOf(wanddecoratieRegelFotoPositie.getBreedteUitsnede());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "breedteuitsnede" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + breedteuitsnede.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(breedteuitsnede + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    
                    String hoogteuitsnede = String.valueOf(wanddecoratieRegelFotoPositie.getHoogteUitsnede());
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "hoogteuitsnede" + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
                    outputStream.writeBytes("Content-Length: " + hoogteuitsnede.length() + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(hoogteuitsnede + lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                }
            }
            
            // These three fields are sent for every kind of photo, after the kind-specific ones.
            final String versie = BaseModel.getStringFromResources(R.string.app_version);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "huidigeversie" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + versie.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(versie + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            final String os = "android";
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "os" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + os.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(os + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            final String appNaam = BaseModel.getStringFromResources(R.string.app_name_call_collector);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "appnaam" + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/html;charset=UTF-8" + lineEnd);
            outputStream.writeBytes("Content-Length: " + appNaam.length() + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(appNaam + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // The file part has only a Content-Disposition header with the file name, followed by
            // the empty line that starts its body.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "afbeelding" + "\";filename=\""+ foto.getName() +"\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            
            // The whole file is read into memory, sized by available(), before encoding; the
            // 8192-byte buffer is copied into it piece by piece.
            sourceBytes = new byte[fileInputStream.available()];
            int bufferCount = 0;
            while((bytesAvailable = fileInputStream.read(buffer)) != -1) {
            	System.arraycopy(buffer, 0, sourceBytes, bufferCount, bytesAvailable);
            	bufferCount += bytesAvailable;
            }
            fileInputStream.close();
            
            // the file is sent base64-encoded
            sourceBytes = Base64.encode(sourceBytes, Base64.DEFAULT);
    		final InputStream base64InputStream = new ByteArrayInputStream(sourceBytes);

            // bufferSize shrinks to whatever is left. Once nothing is left, read returns 0 and the
            // loop ends. Example: 3500 encoded bytes go out as 1024, 1024, 1024 and 428.
            bufferSize = Math.min(base64InputStream.available(), maxBufferSize);
            bufferBytes = new byte[bufferSize];
            // Progress is counted in file bytes, not encoded bytes. Base64 adds four characters
            // per three bytes plus line breaks, so a 3000-byte file gives a ratio just under 0.75
            // and about 760 progress per full chunk.
            final float multiplier = foto.length() / (float)base64InputStream.available();
            bytesRead = base64InputStream.read(bufferBytes, 0, bufferSize);
            while (bytesRead > 0)
            {
                try
                {
                    try
                    {
                    	outputStream.write(bufferBytes, 0, bufferSize);
                    	addProgress(Math.round(bytesRead * multiplier));
                    } catch (OutOfMemoryError e) {
                         e.printStackTrace();
                         uploaded = false;
                    }
                    bufferSize = Math.min(base64InputStream.available(), maxBufferSize);
                    bytesRead = base64InputStream.read(bufferBytes, 0, bufferSize);
                } catch (Exception e) {
                	// Any other failure stops the loop. max is raised so the progress already
                	// added, and that of the next attempt, is set against a larger total.
                	max += foto.length() - base64InputStream.available();
                	e.printStackTrace();
                	uploaded = false;
                	break;
                }
            }
            
            base64InputStream.close();

            // A failed attempt closes the stream without the closing boundary. Only a complete
            // body gets the final "--" boundary and a request for the response.
            if(!uploaded) {
            	outputStream.close();
            } else {
            	try {
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	                outputStream.flush();
	                boolean klaar = false;
	                
	                // The first getInputStream call finishes the request. An EOFException here
	                // means no reply; the attempt fails, and max grows by the file length.
	                try {
	                	connection.getInputStream();
					} catch (EOFException e) {
						e.printStackTrace();
						max += foto.length();
						uploaded = false;
						klaar = true;
					}
					
					if(!klaar) {
						// The reply is read byte by byte as characters and only logged. Once the
						// body is sent and a reply is read, the attempt counts as successful
						// whatever the reply says.
						final InputStream inputStream = connection.getInputStream();
						final StringBuffer antwoordBuffer = new StringBuffer();
						int character;
						while ((character = inputStream.read()) != -1) {
						    antwoordBuffer.append((char)character);
						}
						inputStream.close();
						final String antwoord = antwoordBuffer.toString();
						
						outputStream.close();
						
						SnappicModel.log("response: " + antwoord);
					}
            	} catch (SocketException e) {
            		// a dropped connection after the file was sent adds the file to the progress total
            		if(!(e instanceof ConnectException)) {
            			max += foto.length();
            		}
            		// Rethrown so the outer catch marks the attempt as failed. ConnectException, a
            		// subclass of SocketException, skips the max growth above.
            		throw e;
            	}
        	}
        } catch (Exception e) {
             e.printStackTrace();
             uploaded = false;
        } finally {
        	if(fileInputStream != null) {
        		try {
        			fileInputStream.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	if(connection != null) {
        		connection.disconnect();
        	}
        }
         
        return uploaded;
	}
	
	/**
	 * Handles responses to actions queued through CallCollector. It is registered in onResume and
	 * removed in onPause, so responses that arrive while the screen is paused are not seen here.
	 */
	private CallCollectorListener callCollectorListener = new CallCollectorListener(){
		@Override
		public void onActionResponse(String action, String status, Object data) {
			// An ok response with a positive fotoid marks that chosen photo as uploaded and counts
			// a success; anything else counts a failure. Example: three photos, two ok and one
			// failed, make 2 + 1 = 3 and end the run through checkFotos.
			if(action.equals("ACTIE_UPLOAD_FOTO_VOLLEDIGE_RESOLUTIE")) {
				if(status.equals("ok")) {
					final int fotoId = JSON.getIntFromJSONObject((JSONObject)data, "fotoid");
					if(fotoId > 0) {
						final GekozenFoto gekozenFoto = (GekozenFoto)gekozenFotoHandler.getObjectByID(fotoId);
						gekozenFoto.setGeupload(true);
						gekozenFoto.saveDataToDatabase();
						
						aantalFotosGehad++;
						// Completion needs every photo to succeed; a single failure leaves the
						// order for the retry dialog instead.
						if(aantalFotosGehad == totaalAantalFotos) {
							uploadenVoltooid();
						}
					} else {
						aantalMislukt++;
						if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
							checkFotos();
						}
					}
				} else {
					aantalMislukt++;
					if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
						checkFotos();
					}
				}
				// Run after each photo response of every kind to free memory left by the large
				// upload buffers.
				System.gc();
			} else if(action.equals("ACTIE_UPLOAD_ANSICHTKAART_FOTO_VOLLEDIGE_RESOLUTIE")) {
				if(status.equals("ok")) {
					final int fotoId = JSON.getIntFromJSONObject((JSONObject)data, "fotoid");
					if(fotoId > 0) {
						// The card photo is found in the handler created in onCreate; the success
						// and failure counting is the same as for chosen photos.
						final AnsichtKaartFoto ansichtKaartFoto = (AnsichtKaartFoto)ansichtKaartFotoHandler.getObjectByID(fotoId);
						ansichtKaartFoto.setGeupload(true);
						ansichtKaartFoto.saveDataToDatabase();
						
						aantalFotosGehad++;
						if(aantalFotosGehad == totaalAantalFotos) {
							uploadenVoltooid();
						}
					} else {
						aantalMislukt++;
						if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
							checkFotos();
						}
					}
				} else {
					aantalMislukt++;
					if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
						checkFotos();
					}
				}
				System.gc();
			} else if(action.equals("ACTIE_UPLOAD_WANDDECORATIE_FOTO_VOLLEDIGE_RESOLUTIE")) {
				if(status.equals("ok")) {
					// An ok response is only counted when its order ID matches this order; one for
					// another order counts as neither success nor failure.
					if(bestelling != null) {
						String bestellingId = bestelling.getSnappic_bestellingenid();
						if(bestellingId.equals(JSON.getStringFromJSONObject((JSONObject)data, "snappic_bestellingid"))) {
							int fotoId = JSON.getIntFromJSONObject((JSONObject)data, "fotoid");
							if(fotoId > 0) {
								final WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
								// The rule is found through the veldid that verstuurFoto sent, and
								// then the photo position is looked up within that rule by fotoid.
								final WanddecoratieRegel wanddecoratieRegel = wanddecoratieRegelHandler.getWanddecoratieRegelViaVeldId(JSON.getIntFromJSONObject((JSONObject)data, "wanddecoratieregelveldid"));
								final WanddecoratieRegelFotoPositieHandler wanddecoratieRegelFotoPositieHandler = SnappicFactory.getWanddecoratieRegelFotoPositieHandler(wanddecoratieRegel.getID());
								final WanddecoratieRegelFotoPositie wanddecoratieRegelFotoPositie = (WanddecoratieRegelFotoPositie)wanddecoratieRegelFotoPositieHandler.getObjectByID(fotoId);
								wanddecoratieRegelFotoPositie.setGeupload(true);
								wanddecoratieRegelFotoPositie.saveDataToDatabase();
								
								aantalFotosGehad++;
								if(aantalFotosGehad == totaalAantalFotos) {
									uploadenVoltooid();
								}
							} else {
								aantalMislukt++;
								if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
									checkFotos();
								}
							}
						}
					}
				} else {
					aantalMislukt++;
					if(aantalMislukt + aantalFotosGehad == totaalAantalFotos) {
						checkFotos();
					}
				}
				System.gc();
			} else if(action.equals("ACTIE_UPDATE_STATUS_BESTELLING")) {
				if(status.equals("ok")) {
					bestellingKlaar();
				}
			} else if(action.equals("ACTIE_PLAATS_ANSICHTKAARTDATA")) {
				if(status.equals("ok")) {
					if(bestelling != null) {
						bestelling.setIsAanHetUploaden(true);
						bestelling.saveDataToDatabaseForced();
						
						uploadFoto = new UploadFoto();
						uploadFoto.execute(dataArray);
					}
				}
			} else if(action.equals("ACTIE_PLAATS_WANDDECORATIEDATA")) {
				if(status.equals("ok")) {
					if(bestelling != null) {
						final String bestellingId = bestelling.getSnappic_bestellingenid(); 
						if(bestellingId.equals(JSON.getStringFromJSONObject((JSONObject)data, "snappic_bestellingid"))) {
							final WanddecoratieRegelHandler wanddecoratieRegelHandler = SnappicFactory.getWanddecoratieRegelHandler(bestelling.getBestellingID());
							// Each pair maps a rule's app id to the server's veldid. Storing it
							// before the upload starts is what lets verstuurFoto send
							// wanddecoratieregelveldid with each photo.
							final JSONArray idsArray = JSON.getJSONArrayFromData((JSONObject)data, "appidveldid");
							final int count = idsArray.length();
							JSONObject idsObject;
							for(int i = 0; i < count; i++) {
								idsObject = JSON.getJSONObjectFromJSONArray(idsArray, i);
								if(JSON.hasKey(idsObject, "appid") && JSON.hasKey(idsObject, "veldid")) {
									WanddecoratieRegel wanddecoratieRegel = (WanddecoratieRegel)wanddecoratieRegelHandler.getObjectByID(JSON.getIntFromJSONObject(idsObject, "appid"));
									if(wanddecoratieRegel != null) {
										wanddecoratieRegel.setVeldid(JSON.getIntFromJSONObject(idsObject, "veldid"));
										wanddecoratieRegel.saveDataToDatabase();
									}
								}
							}
							
							bestelling.setIsAanHetUploaden(true);
							bestelling.saveDataToDatabaseForced();
							
							uploadFoto = new UploadFoto();
							SnappicModel.log("dataArray: " + dataArray.size());
							uploadFoto.execute(dataArray);
						}
					}
				}
			}
		}

		@Override
		public void noInternetConnection() {
		}
	};
	
	/**
	 * Sends the dataArray entries one after another on a background thread. It counts only photos
	 * whose attempts all failed; successes are counted by callCollectorListener.
	 */
	private class UploadFoto extends AsyncTask<ArrayList<ArrayList<Object>>, Integer, String> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(ArrayList<ArrayList<Object>> ... params) {
			boolean uploadLukt;
			for(ArrayList<Object> fotoGegevens : params[0]) {
				// shouldBreak is static and set by onPause, so leaving the screen stops the loop
				// before the next photo or attempt. A photo already being sent finishes or fails
				// first. A task that onPause cancelled stays stopped after onResume clears the flag.
				if(shouldBreak || isCancelled()) {
					break;
				} else {
					// up to 5 attempts per photo
					uploadLukt = false;
					for(int i = 0; i < 5; i++) {
						if(shouldBreak || isCancelled() || uploadLukt) {
							break;
						} else {
							uploadLukt = verstuurFoto(fotoGegevens);
							if(!uploadLukt) {
								try {
									// 200 ms pass between failed attempts; an interrupt from
									// onPause's cancel(true) is only printed, and the next check
									// then stops the loop.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// A photo whose attempts all failed counts as one failure; a task that was
					// cancelled does not count it, since the next run starts from scratch.
					if(!uploadLukt && !isCancelled()) {
						aantalMislukt++;
					}
				}
			}
			
			// A run stopped by onPause shows no retry dialog; the next onResume starts a fresh run
			// instead.
			if(!shouldBreak && !isCancelled()) {
				checkFotos();
			}
			
			// The result string is not used; onPostExecute only calls the superclass.
			return "";
		}
		
	    @Override
	    protected void onPostExecute(final String result) {
	        super.onPostExecute(result);
	    }
	}
}

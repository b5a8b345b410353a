package com.elrerel.fotolux;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.fotolux.dataClasses.Bestelling;
import com.elrerel.fotolux.mainClasses.SnappicFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the Android host's part for the upload screen under Robolectric. It puts the
 * database file -Ddatabase=FILE in place as a device holds it, starts FotosUploadenActivity with
 * -Dsoort (and -DiDealMelding), runs its loopers until it opens another screen or -Dseconden
 * pass, and prints where it got. Run with: mvn -q test -Dtest=Starter -Dsoort=...
 */
@RunWith(RobolectricTestRunner.class)
public class Starter {

    @Test
    public void start() throws Exception {
        if (null == System.getProperty(CallCollector.SERVER_ADRES_INSTELLING)) {
            System.setProperty(CallCollector.SERVER_ADRES_INSTELLING, "http://127.0.0.1:8080/appdata/requestHandler.php");
        }
        if (null != System.getProperty("database")) {
            File bestemming = RuntimeEnvironment.getApplication().getDatabasePath(BaseModel.DATABASE_NAAM);
            bestemming.getParentFile().mkdirs();
            Files.copy(new File(System.getProperty("database")).toPath(), bestemming.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String soort = System.getProperty("soort", "SOORT_BESTELLING_FOTOS");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("BESTELLING_SOORT", soort);
        intent.putExtra("iDealMelding", Boolean.getBoolean("iDealMelding"));
        ActivityController<FotosUploadenActivity> scherm = Robolectric.buildActivity(FotosUploadenActivity.class, intent).setup().windowFocusChanged(true);
        long einde = System.currentTimeMillis() + 1000 * Long.getLong("seconden", 20);
        Intent volgend = null;
        while (null == volgend && System.currentTimeMillis() < einde) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            volgend = shadowOf(scherm.get()).getNextStartedActivity();
            Thread.sleep(50);
        }
        System.out.println("scherm: " + (null == volgend ? "FotosUploadenActivity" : volgend.getComponent().getShortClassName()));
        System.out.println("voortgang: " + ((TextView) scherm.get().findViewById(R.id.progressPercentage)).getText());
        AlertDialog melding = ShadowAlertDialog.getLatestAlertDialog();
        if (null != melding) System.out.println("melding: " + shadowOf(melding).getTitle() + ": " + shadowOf(melding).getMessage());
        Bestelling bestelling = SnappicFactory.getBestellingHandler().getBestellingMetStatusNieuwOpenstaandeBetalingGeupload(soort);
        System.out.println("status: " + (null == bestelling ? "geen bestelling" : bestelling.getStatus()));
        scherm.pause().stop().destroy();
    }
}

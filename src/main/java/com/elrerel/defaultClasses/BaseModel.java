/*
 * Holds static state shared by the whole app: the current activity, which serves as context and as
 * the source of strings, colours and dialogs, and one SQLite database opened lazily. Every
 * resource helper and getDatabase read that activity, so setActivity must have run before any of
 * them. getDatabase reopens the database when the application context changes and runs the raw
 * schema on each open.
 */
package com.elrerel.defaultClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elrerel.fotolux.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's shared state: the current activity, its resources and the app's database.
 */
public class BaseModel {

    public static final String DATABASE_NAAM = "fotolux.db";

    private static Activity activity;
    private static SQLiteDatabase database;
    private static Context databaseContext;

    public static void setActivity(Activity nieuweActivity) {
        activity = nieuweActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        // Returns the activity itself rather than its application context, so it is null until
        // setActivity has run.
        return activity;
    }

    public static String getStringFromResources(int resource) {
        return activity.getString(resource);
    }

    public static int getColorFromResources(int resource) {
        // The theme is null, so the colour is read without any theme attributes.
        return activity.getResources().getColor(resource, null);
    }

    public static void postDelayed(Runnable runnable, long vertraging) {
        // The runnable runs on the main thread after the delay in milliseconds, whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, vertraging);
    }

    public static void makeAlertViewWithOnlyAnOKButton(String titel, String tekst) {
        // A null click listener means the OK button just dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(titel).setMessage(tekst).setPositiveButton("OK", null).show();
    }

    public static void log(String tekst) {
        Log.d("fotolux", tekst);
    }

    /**
     * The app's database, opened for the application of the current activity. Opening runs the
     * schema in res/raw, which only creates the tables that are not there yet.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        Context context = activity.getApplicationContext();
        // The contexts are compared by identity; the database opens on first use and again only
        // when the application context is a different object.
        if (null == database || databaseContext != context) {
            if (null != database) database.close();
            database = context.openOrCreateDatabase(DATABASE_NAAM, Context.MODE_PRIVATE, null);
            databaseContext = context;
            // Statements are split on every semicolon, so none may contain one inside a literal or
            // trigger body.
            for (String opdracht : leesSchema(context).split(";")) {
                // Blank pieces, such as the text after the last semicolon, are skipped.
                if (!opdracht.trim().isEmpty()) database.execSQL(opdracht);
            }
        }
        return database;
    }

    private static String leesSchema(Context context) {
        try (InputStream invoer = context.getResources().openRawResource(R.raw.schema)) {
            // Only lines that start with -- are blanked, so a comment that follows code on the
            // same line stays in the statement.
            return new Scanner(invoer, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
        } catch (IOException e) {
            throw new IllegalStateException("schema niet leesbaar", e);
        }
    }
}

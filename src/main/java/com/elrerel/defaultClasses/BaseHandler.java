package com.elrerel.defaultClasses;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the rows of one data class from the app's database. With a parent column it reads only
 * the rows of that parent, so getObjectByID finds a row only under its own parent.
 */
public class BaseHandler {

    private final Class<? extends BaseObject> soort;
    private final BaseObject voorbeeld;
    private final String ouderKolom;
    private final int ouderID;

    public BaseHandler(Class<? extends BaseObject> soort) {
        this(soort, null, 0);
    }

    public BaseHandler(Class<? extends BaseObject> soort, String ouderKolom, int ouderID) {
        this.soort = soort;
        this.voorbeeld = maakObject();
        this.ouderKolom = ouderKolom;
        this.ouderID = ouderID;
    }

    public ArrayList<BaseObject> getAllObjects() {
        return zoek(null);
    }

    public BaseObject getObjectByID(int id) {
        ArrayList<BaseObject> objecten = zoek(voorbeeld.getSleutel() + " = ?", String.valueOf(id));
        return objecten.isEmpty() ? null : objecten.get(0);
    }

    /**
     * The rows of this handler's parent that match the selection, in the order of their key.
     */
    protected ArrayList<BaseObject> zoek(String selectie, String... argumenten) {
        ArrayList<String> waarden = new ArrayList<String>(Arrays.asList(argumenten));
        if (null != ouderKolom) {
            selectie = ouderKolom + " = ?" + (null == selectie ? "" : " AND " + selectie);
            waarden.add(0, String.valueOf(ouderID));
        }
        ArrayList<BaseObject> objecten = new ArrayList<BaseObject>();
        try (Cursor cursor = BaseModel.getDatabase().query(voorbeeld.getTabel(), null, selectie, waarden.toArray(new String[0]), null, null, voorbeeld.getSleutel())) {
            while (cursor.moveToNext()) {
                BaseObject object = maakObject();
                object.laad(cursor);
                objecten.add(object);
            }
        }
        return objecten;
    }

    private BaseObject maakObject() {
        try {
            return soort.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(soort.getName(), e);
        }
    }
}

package com.elrerel.defaultClasses;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens. isFromOnCreate stays set from onCreate until the window first has
 * focus, so a screen can start its first work there and later work in onResume. The screen that is
 * created or resumed becomes the model's current activity.
 */
public class BaseActivity extends Activity {

    protected boolean isFromOnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFromOnCreate = true;
        BaseModel.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseModel.setActivity(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) isFromOnCreate = false;
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * What back does on this screen. Without an override the screen closes.
     */
    protected void backAction() {
        finish();
    }
}

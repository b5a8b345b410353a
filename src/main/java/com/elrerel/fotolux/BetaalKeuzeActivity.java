package com.elrerel.fotolux;

import com.elrerel.defaultClasses.BaseActivity;

/**
 * The payment choice of the larger app, in its plainest form, an empty screen.
 */
public class BetaalKeuzeActivity extends BaseActivity {
}

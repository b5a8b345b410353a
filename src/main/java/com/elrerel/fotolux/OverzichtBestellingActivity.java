package com.elrerel.fotolux;

import com.elrerel.defaultClasses.BaseActivity;

/**
 * The order overview of the larger app, in its plainest form, an empty screen.
 */
public class OverzichtBestellingActivity extends BaseActivity {
}

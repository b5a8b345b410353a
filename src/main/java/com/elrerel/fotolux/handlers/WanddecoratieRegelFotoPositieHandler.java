package com.elrerel.fotolux.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.fotolux.dataClasses.WanddecoratieRegelFotoPositie;

/**
 * The photo positions of a wall decoration line.
 */
public class WanddecoratieRegelFotoPositieHandler extends BaseHandler {

    public WanddecoratieRegelFotoPositieHandler(int kindid) {
        super(WanddecoratieRegelFotoPositie.class, "kindid", kindid);
    }
}

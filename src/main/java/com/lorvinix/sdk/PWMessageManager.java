/*
 * Widens Observable.setChanged so LorviNixInternal can notify listeners.
 */
package com.lorvinix.sdk;

import java.util.Observable;

class PWMessageManager extends Observable {

    @Override
    protected void setChanged() {
        super.setChanged();
    }

}

/*
 * Adapts Observer updates to a typed callback, casting each update's data to PWMessage for
 * messageReceived.
 */
package com.lorvinix.sdk;

import java.util.Observable;
import java.util.Observer;

public abstract class IMessageReceivedListener implements Observer {

    public abstract void messageReceived(PWMessage pwMessage);

    @Override
    public void update(Observable observable, Object data) {
        messageReceived((PWMessage) data);
    }
}

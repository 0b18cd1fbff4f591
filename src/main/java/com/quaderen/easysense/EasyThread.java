/*
 * A Thread subclass whose run does nothing, so a started instance ends at once.
 */
package com.quaderen.easysense;

public class EasyThread extends Thread {

    public void run() {
    }

}

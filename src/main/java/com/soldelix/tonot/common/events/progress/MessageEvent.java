/*
 * Holds one public message string set at construction, possibly null.
 */
package com.soldelix.tonot.common.events.progress;

public class MessageEvent {

    public String message ;

    public MessageEvent(String message){
        this.message = message;
    }
}

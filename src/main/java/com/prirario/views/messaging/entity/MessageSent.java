/*
 * Holds an outgoing message's text and its recipient, both set once by the constructor.
 */
package com.prirario.views.messaging.entity;

public class MessageSent {

    String message;
    String to;

    public MessageSent(String message, String to) {
        this.message = message;
        this.to = to;
    }
}

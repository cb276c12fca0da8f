/*
 * Lists the three delivery states a message can be in.
 */
package com.prirario.views.messaging.entity;

public enum MessageAckStatus {
    SENT, WAITING, ERROR
}

package com.prirario.views.messaging.entity;

import com.google.gson.annotations.SerializedName;

public class Message {
    public String mId;
    public String message;
    public long createdAt;

    /**
     * The JSON key "userFrom" fills friend.
     */
    @SerializedName("userFrom")
    public Sender friend;
    public Boolean sentByYou;
    public MessageAckStatus ack;

    /**
     * Null normalisation: a null sentByYou becomes false and a null ack becomes SENT.
     */
    public Message(String mId, String message, Sender friend, long createdAt, Boolean sentByYou, MessageAckStatus ack) {
        this.mId = mId;
        this.message = message;
        this.friend = friend;
        this.sentByYou = sentByYou != null && sentByYou;
        this.createdAt = createdAt;
        this.ack = ack == null ? MessageAckStatus.SENT : ack;
    }

    /**
     * For Gson, which calls it before it sets the payload's keys, so that a payload without
     * sentByYou or ack gets the same normalisation.
     */
    private Message() {
        this(null, null, null, 0, null, null);
    }

}

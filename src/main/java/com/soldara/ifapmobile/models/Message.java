/*
 * Models one message read from JSON, where Gson's @SerializedName annotations tie the keys id,
 * data, assunto, corpo, imagem, lida and campanha to the fields. The date stays a raw string. It
 * extends BaseApiResponse typed on itself and implements DataRetriever, whose retrieveData returns
 * a fresh copy built through the full constructor, and every field can be changed through its
 * setter.
 */
package com.soldara.ifapmobile.models;

import com.soldara.ifapmobile.networking.BaseApiResponse;
import com.soldara.ifapmobile.util.DataRetriever;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class Message extends BaseApiResponse<Message> implements Cloneable, Serializable, DataRetriever<Message> {
    @SerializedName("id")
    private int idMessage;
    @SerializedName("data")
    private String date;
    @SerializedName("assunto")
    private String subject;
    @SerializedName("corpo")
    private String messageBody;
    @SerializedName("imagem")
    private int idImage;
    /**
     * Filled from the JSON key lida and read through isReaded(), with setReaded as its setter.
     */
    @SerializedName("lida")
    private boolean isReaded;
    @SerializedName("campanha")
    private int campanha;

    public Message() {
        // Fills zero for the ints, null for the strings and false for isReaded, so an empty
        // message counts as not read.
        this(0, null, null, null, 0, false, 0);
    }

    public Message(int idMessage, String date, String subject, String messageBody, int idImage, boolean isReaded, int
            campanha) {
        this.idMessage = idMessage;
        this.date = date;
        this.subject = subject;
        this.messageBody = messageBody;
        this.idImage = idImage;
        this.isReaded = isReaded;
        this.campanha = campanha;
    }

    @Override
    public Message retrieveData() {
        // Builds a new instance from the current seven values, so setter calls on either object
        // leave the other unchanged; nothing held in BaseApiResponse is carried over, since this
        // constructor passes nothing to the superclass.
        return new Message(idMessage, date, subject, messageBody, idImage, isReaded, campanha);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declared to return Object, so callers cast the result back to Message.
        return super.clone();
    }

    public final int getCampanha() {
        return this.campanha;
    }

    public final void setCampanha(int campanha) {
        this.campanha = campanha;
    }

    public final String getDate() {
        return this.date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final int getIdImage() {
        return this.idImage;
    }

    public final void setIdImage(int idImage) {
        this.idImage = idImage;
    }

    public final int getIdMessage() {
        return this.idMessage;
    }

    public final void setIdMessage(int idMessage) {
        this.idMessage = idMessage;
    }

    public final String getMessageBody() {
        return this.messageBody;
    }

    public final void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public final boolean isReaded() {
        return this.isReaded;
    }

    public final void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public final String getSubject() {
        return this.subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }
}

/*
 * Models one event read from JSON, where Gson's @SerializedName annotations tie the keys id,
 * assunto, corpo, imagem, dataIni, dataFim and cor to the fields. Dates and color stay raw
 * strings. It extends BaseApiResponse typed on itself and implements DataRetriever, whose
 * retrieveData returns a fresh copy built through the full constructor, and every field can be
 * changed through its setter.
 */
package com.soldara.ifapmobile.models;

import com.soldara.ifapmobile.networking.BaseApiResponse;
import com.soldara.ifapmobile.util.DataRetriever;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class EventResponse extends BaseApiResponse<EventResponse> implements Cloneable, Serializable, DataRetriever<EventResponse> {
    @SerializedName("id")
    private int idEvent;
    @SerializedName("assunto")
    private String subject;
    @SerializedName("corpo")
    private String eventBody;
    @SerializedName("imagem")
    private int idImage;
    @SerializedName("dataIni")
    private String dateIni;
    @SerializedName("dataFim")
    private String dateEnd;
    @SerializedName("cor")
    private String color;
    private String sectionDate;

    public EventResponse() {
        // Fills zero for both ints and null for every string, so an empty event has id 0, image 0
        // and no text or dates.
        this(0,null, null,0, null,
                null, null, null);
    }

    public EventResponse(int idEvent, String subject, String eventBody,
                         int idImage, String dateIni, String dateEnd, String color, String sectionDate) {
        this.idEvent = idEvent;
        this.subject = subject;
        this.eventBody = eventBody;
        this.idImage = idImage;
        this.dateIni = dateIni;
        this.dateEnd = dateEnd;
        this.color = color;
        this.sectionDate = sectionDate;
    }

    @Override
    public EventResponse retrieveData() {
        // Builds a new instance from the current eight values, so setter calls on either object
        // later leave the other unchanged; nothing held in BaseApiResponse is carried over, since
        // this constructor passes nothing to the superclass.
        return new EventResponse(idEvent, subject, eventBody, idImage, dateIni, dateEnd, color, sectionDate);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declared to return Object, so callers cast the result back to EventResponse.
        return super.clone();
    }

    public final String getColor() {
        return this.color;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final String getDateEnd() {
        return this.dateEnd;
    }

    public final void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public final String getDateIni() {
        return this.dateIni;
    }

    public final void setDateIni(String dateIni) {
        this.dateIni = dateIni;
    }

    public final String getEventBody() {
        return this.eventBody;
    }

    public final void setEventBody(String eventBody) {
        this.eventBody = eventBody;
    }

    public final int getIdEvent() {
        return this.idEvent;
    }

    public final void setIdEvent(int idEvent) {
        this.idEvent = idEvent;
    }

    public final int getIdImage() {
        return this.idImage;
    }

    public final void setIdImage(int idImage) {
        this.idImage = idImage;
    }

    public final String getSectionDate() {
        return this.sectionDate;
    }

    public final void setSectionDate(String sectionDate) {
        this.sectionDate = sectionDate;
    }

    public final String getSubject() {
        return this.subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }
}

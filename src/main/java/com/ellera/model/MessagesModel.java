/*
 * Holds one message's ids, type, time, text, media url and read status. Every string getter
 * substitutes "0" for a null field, so callers of these getters never receive a null string.
 */
package com.ellera.model;

public class MessagesModel {

    String id,fromid,message_url,toid;
    int message_type;
    /**
     * Boxed Long, so getMessage_time returns null when no time was set, unlike the string getters,
     * which fall back to "0".
     */
    Long message_time;
    String message_text;
    boolean message_status;

    public String getId() {
        // A null id reads as "0", so this getter cannot tell a missing id apart from a stored "0".
        return id!=null?id:"0";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromid() {
        return fromid!=null?fromid:"0";
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getToid() {
        return toid!=null?toid:"0";
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public int getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public Long getMessage_time() {
        return message_time;
    }

    public void setMessage_time(Long message_time) {
        this.message_time = message_time;
    }

    public String getMessage_text() {
        return message_text!=null?message_text:"0";
    }

    public void setMessage_text(String message_text) {
        this.message_text = message_text;
    }

    public String getMessage_url() {
        return message_url!=null?message_url:"0";
    }

    public void setMessage_url(String message_url) {
        this.message_url = message_url;
    }

    public boolean isMessage_status() {
        return message_status;
    }

    public void setMessage_status(boolean message_status) {
        this.message_status = message_status;
    }

}

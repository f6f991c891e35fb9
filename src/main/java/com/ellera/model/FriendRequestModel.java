/*
 * Holds one friend request's sender id, receiver id, request id and integer status; each string
 * getter returns an empty string in place of null.
 */
package com.ellera.model;

public class FriendRequestModel {
    public String fromid,toid,id;
    /**
     * Package-private, and reads as 0 when never set.
     */
    int status;

    public String getFromid() {
        return fromid!=null?fromid:"";
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getToid() {
        return toid!=null?toid:"";
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getId() {
        return id!=null?id:"";
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

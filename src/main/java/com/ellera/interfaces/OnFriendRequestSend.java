package com.ellera.interfaces;

public interface OnFriendRequestSend {
    /**
     * Takes the other user's id, the id of the request between the two ("" when none), the status
     * to set, the other user's name and their push token.
     */
    void sendRequest(String userId,String requestId,String status,String name,String token);
}

package com.ellera.interfaces;

public interface OnFriendRequestSend {
    /**
     * Takes the target and current user ids plus three more strings.
     */
    void sendRequest(String userId,String currentUserId,String userName,String userIR,String uniqueId);
}

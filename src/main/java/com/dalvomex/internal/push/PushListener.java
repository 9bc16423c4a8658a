package com.dalvomex.internal.push;

import com.dalvomex.exception.MLException;

import java.util.List;

/**
 * Receives the events of a push connection: its lifecycle, the messages it delivers and its errors.
 */
public interface PushListener {

    void onOpen();

    void onClose();

    void onReceiveOnlineMessage(PushMessage message);

    /**
     * @param lastMsgId the id the offline messages were requested from
     */
    void onReceiveOfflineMessages(List<PushMessage> messages, long lastMsgId);

    /**
     * Errors here are com.dalvomex.exception.MLException, not the social package's class of the
     * same name.
     */
    void onError(MLException e);

    void onReceiveHeartbeatPackage();

    void onReconnected();
}

package com.melviza.common.comms;

/**
 * Given to Artemis connection so that it can notify the initiator of a message
 * of the response. To receive responses you just pass your own class which
 * implements this interface to ArtemisConn.send().
 */
public interface ArtemisResponseHandler
{
    /**
     * A response from Artemis has been received.
     */
    void complete(int rc, String reason, String payload);
    /**
     * The Artemis Portico server supports intermediary responses and this
     * callback will be called to forward them.
     */
    void intermediate(int rc, String reason, String data);
}

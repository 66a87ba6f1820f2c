package com.melviza.common.comms;

/**
 * Application implements and instance of this interface pass to ArtemisConn
 * objects to allow them to report status up to the application. This
 * interface will also receive any requests that are received.
 */
public interface ArtemisConnMgr
{
    /**
     * A response has been received for the given tag.
     */
    void handleResponse(String tag, int rc, String reason, String payload);

    /**
     * A request has been received.
     */
    void handleRequest(String tag, String operation, String payload);

    /**
     * Connection will call this when connecting or disconnecting.
     */
    void setConnStatus(String status, int reliability, int gates, int stamp);

    /**
     * Connection will call this when the availability of the Portico
     * service changes.
     */
    void showAvailability(boolean available);
    
    /**
     * Connection will call this after it has been closed.
     */
    void nudge();

    /**
     * The connection will call this if it gets a 405 banner, which means
     * the password does not match the server.
     */
    void changePasswordRequired();
}

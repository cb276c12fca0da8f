package app.common;

/**
 * Settings shared by the requests to the app's service.
 */
public class UrlBuilder {

    /**
     * Seconds subtracted from the device clock before it is compared with a token's expiry time
     * (token_time, epoch seconds, as the service gives it): how far the device clock may run ahead
     * of the service's. The service and the app share one clock here, so nothing is subtracted.
     */
    public static int timeOffset = 0;
}

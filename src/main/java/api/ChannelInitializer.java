package api;

/**
 * Called by MyFirebaseMessagingService before it builds a notification channel. Building a
 * channel needs nothing prepared beforehand, so there is nothing to do.
 */
public class ChannelInitializer {

    public static void initialize() {
    }
}

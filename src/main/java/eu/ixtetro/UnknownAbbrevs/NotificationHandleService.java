package eu.ixtetro.UnknownAbbrevs;

/**
 * Holds the button type of push notifications. The push service itself is not part of this build
 * (Firebase Cloud Messaging is not available); notifications reach BaseBrowserActivity through
 * its start intent and are read from Firebase there.
 */
public final class NotificationHandleService {

    /**
     * Never instantiated; the class only groups the nested Button type.
     */
    private NotificationHandleService() {
    }

    /**
     * One button of a notification dialog: its label and the URL it opens.
     */
    public static class Button {
        /**
         * Both fields are public and mutable, and nothing here checks them for null.
         */
        public String label;
        public String URL;

        public Button(String label, String url) {
            this.label = label;
            this.URL = url;
        }
    }
}

// Stand-in for the game's native side: under Robolectric this shadow receives
// InAppPurchaseManager.nativeInAppPurchaseEvent, prints each event and keeps it for the tests.
package com.weltara.iab;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(InAppPurchaseManager.class)
public class ShadowInAppPurchaseManager {
    /**
     * Holds one call of nativeInAppPurchaseEvent as its three arguments; toString gives "code
     * error message", the form the disconnect test compares against.
     */
    public static class Event {
        public final int code;
        public final int error;
        public final String message;

        Event(int code, int error, String message) {
            this.code = code;
            this.error = error;
            this.message = message;
        }

        @Override
        public String toString() {
            return code + " " + error + " " + message;
        }
    }

    /**
     * Static, so all tests in the JVM share it. The tests clear it in setUp, and HostExample never
     * does.
     */
    public static final List<Event> events = new ArrayList<>();

    @Implementation
    protected static void nativeInAppPurchaseEvent(int event_code, int error_code, String message) {
        Event event = new Event(event_code, error_code, message);
        System.out.println("native event: " + event);
        events.add(event);
    }
}

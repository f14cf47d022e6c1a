package com.ellazo.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The presence subscriptions accepted from other parties, by key, each with the SIP engine's
 * subscribe id; without a presence agent the status is published on each of them.
 */
public class SessionRegistry {
    private static final Map<Integer, Long> sessions = new ConcurrentHashMap<>();

    public static Map<Integer, Long> getSessions() {
        return sessions;
    }
}

// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no repository
// serves: there is no remote configuration here, so every key answers its default (false)
// unless a test sets a value with setBoolean.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Boolean> values = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        Boolean value = values.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_BOOLEAN;
    }

    /** For tests: the value getBoolean answers for the key from now on. */
    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }
}

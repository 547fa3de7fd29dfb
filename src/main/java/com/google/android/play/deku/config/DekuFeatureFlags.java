/*
 * Keeps a process-wide snapshot of feature flags copied from a Bundle and answers boolean lookups
 * against it. The writer builds a fresh unmodifiable map and swaps it into an AtomicReference, so
 * readers take no lock and always see either the old map or the new map in full.
 */
package com.google.android.play.deku.config;

import android.os.Bundle;
import android.util.Log;


import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class DekuFeatureFlags {
    private static final String TAG = "DekuFeatureFlags";
    /**
     * Starts empty, so every lookup returns its default until setFeatureFlagsBundle has stored a
     * non-empty map.
     */
    private static final AtomicReference<Map<String, Object>> featureFlags = new AtomicReference<>(Collections.emptyMap());

    private DekuFeatureFlags() {
    }

    public static boolean isFeatureEnabled(String key, boolean defaultValue) {
        Map<String, Object> map = featureFlags.get();
        if (key == null || map.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "isFeatureEnabled: Cache empty or null key. Returning default=" + defaultValue);
            }
            return defaultValue;
        }
        Object obj = map.get(key);
        // Values that are not Boolean also fall back: a flag stored as the String "true", read
        // with defaultValue false, yields false.
        if (!(obj instanceof Boolean)) {
            return defaultValue;
        }
        boolean booleanValue = ((Boolean) obj).booleanValue();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "isFeatureEnabled: Key=" + key + ", Value=" + booleanValue);
        }
        return booleanValue;
    }

    /**
     * synchronized only orders concurrent writers; readers go through the AtomicReference without
     * the lock.
     */
    public static synchronized void setFeatureFlagsBundle(Bundle bundle) {
        if (bundle == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "setFeatureFlagsBundle: Bundle is null. Clearing feature flags cache.");
            }
        } else {
            try {
                HashMap<String, Object> hashMap = new HashMap<>();
                if (bundle.keySet() != null) {
                    for (String key : bundle.keySet()) {
                        Object obj = bundle.get(key);
                        // Null values are dropped, so a key mapped to null behaves like a missing
                        // key.
                        if (obj != null) {
                            hashMap.put(key, obj);
                        }
                    }
                }
                featureFlags.set(Collections.unmodifiableMap(hashMap));
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "setFeatureFlagsBundle: Cache successfully updated. Keys: " + hashMap.keySet());
                }
                return;
            } catch (Throwable th) {
                // Any failure while reading the bundle, such as an unparcelling error, replaces
                // the previous flags with an empty map instead of keeping them.
                Log.w(TAG, "setFeatureFlagsBundle: Failed to unparcel features bundle. Falling back to empty cache.", th);
            }
        }
        featureFlags.set(Collections.emptyMap());
    }
}

/*
 * Tests the static feature-flag store. Only boolean entries count, and setting a null bundle drops
 * every flag.
 */
package com.google.android.play.deku.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DekuFeatureFlagsTest {
    @Test
    public void onlyBooleanValuesCount() {
        Bundle flags = new Bundle();
        flags.putBoolean("on", true);
        flags.putString("text", "true");
        flags.putInt("number", 1);
        // Entries of other types behave as absent, so the caller's default is returned.
        DekuFeatureFlags.setFeatureFlagsBundle(flags);
        assertTrue(DekuFeatureFlags.isFeatureEnabled("on", false));
        assertFalse(DekuFeatureFlags.isFeatureEnabled("text", false));
        // Returns true here only because true is the default passed in; the int 1 itself is
        // ignored.
        assertTrue(DekuFeatureFlags.isFeatureEnabled("number", true));
        assertFalse(DekuFeatureFlags.isFeatureEnabled("missing", false));
    }

    @Test
    public void nullBundleClearsFlags() {
        Bundle flags = new Bundle();
        flags.putBoolean("on", true);
        DekuFeatureFlags.setFeatureFlagsBundle(flags);
        // Replacing the bundle with null must also clear flags that were set earlier.
        DekuFeatureFlags.setFeatureFlagsBundle(null);
        assertFalse(DekuFeatureFlags.isFeatureEnabled("on", false));
    }
}

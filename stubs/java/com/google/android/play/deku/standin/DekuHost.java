/*
 * The host's part, done here by Robolectric in place of Android and the other app: it gives the
 * app its gpdeku split (the compiled classes), routes the broker intent that
 * DekuLifecycleManager.bind() sends to the broker's stand-in, and creates the manifest's provider
 * again so that it bootstraps the manager for real.
 */
package com.google.android.play.deku.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.android.play.deku.DekuLifecycleManager;
import com.google.android.play.deku.config.DekuFeatureFlags;
import com.google.android.play.deku.isolated.IsolatedContentProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;

public final class DekuHost {
    public static final String AUTHORITY = "com.TorvoTia.Peglin" + DekuLifecycleManager.AUTHORITY_SUFFIX;

    private DekuHost() {
    }

    /** Gives the app its gpdeku split and the broker, as a device with both installed would. */
    public static void installSplitAndBroker(Application app, BrokerStandIn broker) throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.splitNames = new String[] {"gpdeku"};
        info.splitSourceDirs = new String[] {new File("target/classes").getAbsolutePath()};
        Intent intent = new Intent("com.google.android.play.deku.action.BIND_DEKU_BROKER_SERVICE").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "DekuBrokerService"), broker.broker);
    }

    /**
     * Creates the provider as a new process would. Robolectric keeps one class loader for all
     * tests, so the manager and flags that an earlier run left in static fields are dropped first.
     */
    public static IsolatedContentProvider startProvider() throws Exception {
        Field manager = IsolatedContentProvider.class.getDeclaredField("isolatedManagerInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        DekuFeatureFlags.setFeatureFlagsBundle(null);
        return Robolectric.setupContentProvider(IsolatedContentProvider.class, AUTHORITY);
    }
}

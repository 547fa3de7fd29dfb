/*
 * The start: the host gives the app its gpdeku split and the broker, the manifest's provider
 * bootstraps the manager, a game activity runs through its lifecycle twice (the first resume binds
 * the broker), the controller sends treatment info, and the experiment data is queried. It prints
 * what the broker's stand-in recorded and the row that came back.
 */
package com.google.android.play.deku.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.android.play.deku.standin.BrokerStandIn;
import com.google.android.play.deku.standin.DekuHost;
import com.google.android.play.deku.standin.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DekuExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrokerStandIn broker = new BrokerStandIn();
        broker.playVersion = 1;
        DekuHost.installSplitAndBroker(app, broker);
        DekuHost.startProvider();
        for (int round = 0; round < 2; round++) {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class);
            game.setup();
            shadowOf(Looper.getMainLooper()).idle();
            if (round == 0) {
                broker.treatmentInfo(2, null);
                broker.sidekickRendered(true, null);
            }
            game.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Recorded by the broker's stand-in:");
        for (BrokerStandIn.Call call : broker.calls) {
            System.out.println("  " + call);
        }
        Uri uri = Uri.parse("content://" + DekuHost.AUTHORITY + "/sidekickexperimentdata");
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            StringBuilder line = new StringBuilder("Experiment data:");
            for (int i = 0; i < row.getColumnCount(); i++) {
                line.append(' ').append(row.getColumnName(i)).append('=').append(row.getInt(i));
            }
            System.out.println(line);
        }
    }
}

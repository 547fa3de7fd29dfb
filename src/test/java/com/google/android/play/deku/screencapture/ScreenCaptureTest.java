package com.google.android.play.deku.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;

import com.google.android.play.deku.standin.BrokerStandIn;
import com.google.android.play.deku.standin.DekuHost;
import com.google.android.play.deku.standin.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    @Test
    public void smoke() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        BrokerStandIn broker = new BrokerStandIn();
        DekuHost.installSplitAndBroker(app, broker);
        DekuHost.startProvider();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageReader reader = ImageReader.newInstance(160, 240, PixelFormat.RGBA_8888, 1);
        Bundle state = new Bundle();
        state.putLong("deku_capture_session_id", 7L);
        state.putParcelable("deku_capture_surface", reader.getSurface());
        state.putInt("deku_capture_surface_width", 160);
        state.putInt("deku_capture_surface_height", 240);
        broker.sessionState(state);
        shadowOf(Looper.getMainLooper()).idle();
        for (Display d : app.getSystemService(DisplayManager.class).getDisplays()) {
            System.out.println("DISPLAY " + d.getName() + " " + d.getWidth() + "x" + d.getHeight());
        }
        System.out.println("ROOT " + game.getWindow().getDecorView().getWidth() + "x" + game.getWindow().getDecorView().getHeight());
        System.out.println(broker.calls);
    }
}

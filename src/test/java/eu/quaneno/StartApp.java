package eu.quaneno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.ui.MainActivity;

/**
 * The start launcher: plays the host's part. It starts the stand-ins from stubs/ on 127.0.0.1,
 * launches MainActivity through Robolectric, lets its loopers run for some seconds, prints the
 * texts on the screen and writes target/start-screen.png. Not part of the test run:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.run(Integer.getInteger("seconds", 8) * 1000L);
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start-screen.png");
        System.out.println("server: devices identified " + host.server.devices().keySet());
        System.out.println("server: connection " + ApiClient.getInstance().getConnectionStatusFriendlyName());
        host.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

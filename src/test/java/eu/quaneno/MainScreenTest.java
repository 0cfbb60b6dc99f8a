package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.MainFragment;
import eu.quaneno.ui.map.MapView;
import eu.quaneno.ui.widgets.MainWidget;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class MainScreenTest {
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The app starts on MainFragment with the map under the widget pager, which shows MainWidget. */
    @Test
    public void startsOnTheMainScreen() throws Exception {
        host = new Host();
        MainActivity activity = host.launch();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        assertTrue(main instanceof MainFragment);
        assertTrue(main.isResumed());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(3) instanceof MainWidget);
        MapView map = activity.findViewById(R.id.map);
        assertNotNull(map);
        assertTrue(map.getHeight() > pager.getHeight());
        assertEquals("Start", ((Button) activity.findViewById(R.id.button_recording)).getText().toString());
    }

    /** The real ApiClient connects to the server stand-in, checks the time and identifies the device. */
    @Test
    public void connectsAndIdentifies() throws Exception {
        host = new Host();
        host.launch();
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
        assertEquals(278, host.server.devices().values().iterator().next().appVersion);
        assertEquals("connected", ApiClient.getInstance().getConnectionStatusFriendlyName());
    }

    /** A part of the app that still holds status messages when the app has closed (and its proxy with it) removes and adds them. */
    @Test
    public void statusMessagesOutliveTheClosedFrontEnd() throws Exception {
        host = new Host();
        host.launch();
        eu.quaneno.ui.FrontEndProxy proxy = eu.quaneno.ui.FrontEndProxy.getInstance();
        eu.quaneno.ui.StatusMessage first = proxy.getNewStatusMessage("first", 0, 0);
        proxy.getNewStatusMessage("second", 0, 0);
        proxy.getNewStatusMessage("third", 0, 0);
        host.quit();
        org.junit.Assert.assertNull(eu.quaneno.ui.FrontEndProxy.getInstance());
        first.remove();
        proxy.getNewStatusMessage("fourth", 0, 0);
    }

    /** The network goes and comes back: the app connects again, and the server then holds its one connection only. */
    @Test
    public void reconnectsAfterTheNetworkCameBackWithOneConnection() throws Exception {
        host = new Host();
        host.launch();
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
        java.util.Set<?> sessions = (java.util.Set<?>) MapTest.member(host.server, "sessions");
        host.runUntil(() -> sessions.size() == 1, 5000);
        host.networkLost();
        host.run(200);
        host.networkAvailable();
        host.runUntil(() -> "connected".equals(ApiClient.getInstance().getConnectionStatusFriendlyName()), 10000);
        host.run(3000);
        assertEquals("connected", ApiClient.getInstance().getConnectionStatusFriendlyName());
        assertEquals(1, sessions.size());
    }
}

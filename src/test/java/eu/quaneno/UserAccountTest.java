/*
 * Uses the account page as a user would and checks the results both in UserSettings and in
 * host.server's users and devices. start() launches the app and waits until the server lists a
 * device. openUserPage() swipes to pager page 2 and taps the account button, after which type,
 * click, view and answer act on whatever fragment fills R.id.main. The account tasks finish
 * asynchronously, so every check waits with runUntil. publishEvent and RoutesTest.Peer reach the
 * server as separate WebSocket clients, apart from the app.
 */
package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import eu.quaneno.com.Message;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.MainFragment;
import eu.quaneno.ui.pages.TracksPage;
import eu.quaneno.ui.pages.UserPage;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import stubs.StubData;

/** The account page (UserPage) and its tasks against the server stand-in, used as a new user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class UserAccountTest {
    /**
     * Made in start(); tearDown stops it after each test.
     */
    private Host host;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * No test acts before the server lists a device, so the app's connection is in place before
     * any account action.
     */
    private void start() throws Exception {
        host = new Host();
        activity = host.launch();
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
    }

    /**
     * MainFragment on the main screen, otherwise the page opened over it, such as UserPage or
     * TracksPage.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** Swipes to Config1Widget and taps the account button. */
    private void openUserPage() {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        host.run(100);
        click(R.id.button_user_account);
        // Waits for resumed and not just present, so the page's views exist before they are typed
        // into.
        host.runUntil(() -> screen() instanceof UserPage && screen().isResumed(), 5000);
    }

    /**
     * Searches only the current page's own view, so a page other than MainFragment must be
     * showing.
     */
    private void type(int id, String text) {
        ((EditText) screen().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Main-screen buttons sit in the pager pages and are reached through the activity; other
        // pages search only their fragment view. performClick returns false when no click listener
        // ran, which fails the assertion.
        View view = screen() instanceof MainFragment ? activity.findViewById(id) : screen().getView().findViewById(id);
        assertTrue(view.performClick());
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** Waits for a dialog with this message, taps its button (BUTTON_POSITIVE / _NEGATIVE) and returns its title. */
    private void answer(int messageId, int button) {
        // Matches the latest dialog by its android.R.id.message text. The wait allows 30 s because
        // some messages come only after a server reply.
        String message = activity.getString(messageId);
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing())
                return false;
            TextView text = dialog.findViewById(android.R.id.message);
            return text != null && message.contentEquals(text.getText());
        }, 30000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run(100);
    }

    /** Registers through the page and waits until the app is back on the main screen. */
    private int register(String email, String password) {
        openUserPage();
        type(R.id.input_login_email, email);
        type(R.id.input_login_password, password);
        click(R.id.button_register);
        // Done when a user id is stored and the page has closed back to MainFragment. That id is
        // returned.
        host.runUntil(() -> UserSettings.getInstance().getUserId() != 0 && screen() instanceof MainFragment, 30000);
        return UserSettings.getInstance().getUserId();
    }

    private StubData.User serverUser() {
        // First user on the server; each test registers at most one user.
        return host.server.users().get(0);
    }

    /** Another organiser publishes an event anyone may join (49 from a second client). */
    private void publishEvent(String name) throws Exception {
        // A second client sends message 49 and waits up to 5 s for any binary reply. The reply's
        // content is never read.
        CountDownLatch answered = new CountDownLatch(1);
        OkHttpClient client = new OkHttpClient();
        WebSocket socket = client.newWebSocket(new Request.Builder().url(host.server.url()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                answered.countDown();
            }
        });
        // The event starts one day ahead (now + 86 400 000 ms) and ends at now + 90 000 000 ms,
        // which is 3 600 000 ms, one hour, after its start.
        long now = System.currentTimeMillis();
        Message message = new Message(0, (short) 49, (short) 2, 0)
                .append(name).append((byte) 0).append((byte) 1).append((byte) 0)
                .append(now + 86400000L).append(now + 90000000L).append(0)
                .append((byte) 0).append(0).append(1).append((short) 10).append(60)
                .append((byte) 11).append((byte) 0).append("organiser").close();
        socket.send(ByteString.of(message.getBytes()));
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Closes with the normal code 1000 and shuts down OkHttp's dispatcher executor, so the
        // client's worker threads can end.
        socket.close(1000, null);
        client.dispatcher().executorService().shutdown();
    }

    /** Register (39/40): the id and name are stored, the device identifies again, the data reload brings the public event, back to the main screen. */
    @Test
    public void registers() throws Exception {
        start();
        // Published before registering, so the event is already on the server when the
        // registration's data reload runs.
        publishEvent("Club run");
        int id = register("anna@example.org", "secret1");
        assertEquals(serverUser().id, id);
        host.runUntil(() -> "anna".equals(UserSettings.getInstance().getUserName()), 5000);
        assertEquals("anna@example.org", UserSettings.getInstance().getUserEmail());
        // The server's record of the device must carry the new user id once the device identifies
        // again.
        host.runUntil(() -> host.server.devices().values().iterator().next().userId == id, 30000);
        // The published event, the server's remote id 1, has to arrive with the reload.
        host.runUntil(() -> DataSet.getInstance().getEventByRemoteId(1) != null, 30000);
        assertEquals("Club run", DataSet.getInstance().getEventByRemoteId(1).getName());
    }

    /** Log out (with its confirmation), reset the forgotten password (47/48) and log in (41/42) with the new one. */
    @Test
    public void logsOutResetsPasswordAndLogsIn() throws Exception {
        start();
        int id = register("ben@example.org", "secret2");
        openUserPage();
        // While logged in, the login button is hidden.
        assertEquals(View.GONE, view(R.id.button_login).getVisibility());
        click(R.id.button_logout);
        answer(R.string.userlogout_warningmessage, DialogInterface.BUTTON_POSITIVE);
        // Logout clears the id locally, then on the server's device record, and then the page
        // shows the login button again.
        host.runUntil(() -> UserSettings.getInstance().getUserId() == 0, 5000);
        host.runUntil(() -> host.server.devices().values().iterator().next().userId == 0, 30000);
        host.runUntil(() -> view(R.id.button_login).getVisibility() == View.VISIBLE, 5000);
        // The e-mail stays in its field after logout, so a reset can follow at once.
        assertEquals("ben@example.org", ((EditText) view(R.id.input_login_email)).getText().toString());

        click(R.id.button_reset_password);
        answer(R.string.userresetpassword_passwordreset_warningmessage, DialogInterface.BUTTON_POSITIVE);
        // The reset password is read from host.server's user record and must differ from the old
        // one.
        String newPassword = serverUser().password;
        assertTrue(!"secret2".equals(newPassword));

        type(R.id.input_login_password, newPassword);
        click(R.id.button_login);
        host.runUntil(() -> UserSettings.getInstance().getUserId() == id && screen() instanceof MainFragment, 30000);
        assertEquals("ben", UserSettings.getInstance().getUserName());
        host.runUntil(() -> host.server.devices().values().iterator().next().userId == id, 30000);
    }

    /** Change the display name (45/46) and the password (43/44) once logged in. */
    @Test
    public void changesNameAndPassword() throws Exception {
        start();
        register("cleo@example.org", "secret3");
        openUserPage();
        // The display name starts as the e-mail's part before the @.
        assertEquals("cleo", ((EditText) view(R.id.input_display_name)).getText().toString());
        type(R.id.input_display_name, "Cleo R.");
        click(R.id.button_save_details);
        host.runUntil(() -> "Cleo R.".equals(UserSettings.getInstance().getUserName()), 30000);
        assertEquals("Cleo R.", serverUser().name);

        type(R.id.input_new_password, "better4");
        click(R.id.button_save_password);
        host.runUntil(() -> "better4".equals(serverUser().password), 30000);
        // The new-password field is emptied once the change has been saved.
        host.runUntil(() -> ((EditText) view(R.id.input_new_password)).getText().length() == 0, 5000);
    }

    /** What the tasks check: a malformed e-mail, an empty password, a wrong password, an unknown e-mail, no data connection. */
    @Test
    public void warnsOnWrongInput() throws Exception {
        start();
        openUserPage();
        // No @ in the address gives the invalid-address warning.
        type(R.id.input_login_email, "dora.example.org");
        type(R.id.input_login_password, "secret5");
        click(R.id.button_login);
        answer(R.string.general_invalidemail_warningmessage, DialogInterface.BUTTON_POSITIVE);

        type(R.id.input_login_email, "dora@example.org");
        // The empty-password warning is given on register as well as on login.
        type(R.id.input_login_password, "");
        click(R.id.button_register);
        answer(R.string.userlogin_emptypassword_message, DialogInterface.BUTTON_POSITIVE);

        type(R.id.input_login_password, "secret5");
        click(R.id.button_login);
        // No user exists yet, so this login is refused.
        answer(R.string.userlogin_failedlogin_warningmessage, DialogInterface.BUTTON_POSITIVE);

        click(R.id.button_reset_password);
        answer(R.string.userresetpassword_failedpasswordreset_inexistentemail_warningmessage, DialogInterface.BUTTON_POSITIVE);

        // With the network gone, register warns instead, and neither the device nor the server
        // ends up with a user.
        host.networkLost();
        click(R.id.button_register);
        answer(R.string.appsettings_nonetwork_alertdialogtext, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, UserSettings.getInstance().getUserId());
        assertTrue(host.server.users().isEmpty());
    }

    /** Logged out, start recording, chat and the tracks download propose the registration; accepting opens UserPage. */
    @Test
    public void proposesRegistration() throws Exception {
        start();
        click(R.id.button_recording);
        // Logged out, the recording button proposes registration; the negative button declines.
        answer(R.string.sales_argument_tracks, DialogInterface.BUTTON_NEGATIVE);

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(6);
        host.run(100);
        ((EditText) activity.findViewById(R.id.input_new_message)).setText("hello");
        answer(R.string.sales_argument_chat, DialogInterface.BUTTON_NEGATIVE);

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        host.run(100);
        click(R.id.button_config_tracks);
        host.runUntil(() -> screen() instanceof TracksPage && screen().isResumed(), 5000);
        click(R.id.button_download_tracks);
        // Accepting this proposal opens UserPage, which the next wait checks.
        answer(R.string.sales_argument_tracks, DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> screen() instanceof UserPage, 5000);
        assertNotNull(view(R.id.button_register));
    }

    /** Logged out, a password reset (47/48) is confirmed on the reset button itself, which then works again. */
    @Test
    public void passwordResetIsConfirmedOnTheResetButton() throws Exception {
        start();
        // The peer registers eva directly with message 39 and closes, so the account exists on the
        // server while the app stays logged out.
        RoutesTest.Peer peer = new RoutesTest.Peer(host);
        peer.ask(new Message(0, (short) 39, (short) 1, 0).append("eva@example.org").append("secret6"));
        peer.close();
        openUserPage();
        type(R.id.input_login_email, "eva@example.org");
        android.widget.Button reset = (android.widget.Button) view(R.id.button_reset_password);
        // The first label is kept so the wait can check that the button returns to it.
        String label = reset.getText().toString();
        java.util.List<String> shown = new java.util.ArrayList<>();
        // Records every text the button takes, since the e-mail-sent label may already be gone
        // when the wait ends.
        reset.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) { shown.add(s.toString()); }
        });
        click(R.id.button_reset_password);
        answer(R.string.userresetpassword_passwordreset_warningmessage, DialogInterface.BUTTON_POSITIVE);
        // Done when the button is enabled again and shows its first label.
        host.runUntil(() -> reset.isEnabled() && label.equals(reset.getText().toString()), 5000);
        assertTrue(shown.contains(activity.getString(R.string.user_button_email_sent)));
    }

    /** A token stored by an earlier run of the app is cleared (set to zero) in this run: it stays cleared. */
    @Test
    public void tokenFromAnEarlierRunIsCleared() throws Exception {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("QuaneNoPreferences", android.content.Context.MODE_PRIVATE);
        // Writes token 77 into the app's preference file before launch, as a value left by an
        // earlier run.
        prefs.edit().putInt("authToken", 77).commit();
        start();
        UserSettings.getInstance().setAuthToken(0);
        // The -1 default would reveal a missing key; the stored value must be 0.
        assertEquals(0, prefs.getInt("authToken", -1));
    }
}

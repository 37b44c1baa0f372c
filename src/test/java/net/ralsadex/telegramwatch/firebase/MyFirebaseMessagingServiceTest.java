/*
 * Robolectric tests of the push service. push starts MyFirebaseMessagingService and hands it a
 * message whose data is chat=11, and logged scans the Robolectric log for a line with a given tag
 * and start. The service's requests are answered on the client's own thread, so checks on later
 * log lines wait with until. The Server stub answers push requests with a 400 error.
 */
package net.ralsadex.telegramwatch.firebase;

import static net.ralsadex.telegramwatch.AppHarness.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import net.ralsadex.telegramwatch.AppHarness;
import net.ralsadex.telegramwatch.base.App;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.Server;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() {
        AppHarness.reset();
        // The service's OptionValueInteger log line should show this 7; an option that was never
        // set would be answered with OptionValueEmpty.
        Server.setOption("notification_group_size_max", new TdApi.OptionValueInteger(7));
    }

    private static void push() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("chat", "11").build());
    }

    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void aPushIsLoggedWithTheAccountsAnswersThroughTheAppsClient() throws Exception {
        push();

        assertSame(App.client, MyFirebaseMessagingService.client);
        assertTrue(logged("fbs", "remoteMessage  - {chat=11}"));
        until(() -> logged("!!!", "OptionValueInteger { value = 7, }")
                && logged("!!!", "2 - object Error { code = 400, message = No device is registered for pushes, }")
                && logged("!!!", "3 - object Error { code = 400, message = No device is registered for pushes, }"));
    }

    @Test
    public void withoutTheAppsClientThePushUsesItsOwn() throws Exception {
        Client appClient = App.client;
        // With no app client the service creates its own; App.client stays null for the rest of
        // this test.
        App.client = null;
        push();

        assertNotNull(MyFirebaseMessagingService.client);
        assertNotSame(appClient, MyFirebaseMessagingService.client);
        until(() -> logged("!!!", "notificationDefaultHandler - AuthorizationStateReady")
                && logged("!!!", "OptionValueInteger { value = 7, }"));
    }
}

/*
 * Fills the server with two users and four chats, each ending in a different kind of message. It
 * then starts the app from its launcher intent and waits until four rows are bound and a Picasso
 * avatar has loaded. Finally it prints a line per row and saves the rendered window as a PNG.
 */
package net.ralsadex.telegramwatch;

import static net.ralsadex.telegramwatch.AppHarness.ME;
import static net.ralsadex.telegramwatch.AppHarness.downloaded;
import static net.ralsadex.telegramwatch.AppHarness.photo;
import static net.ralsadex.telegramwatch.AppHarness.text;
import static net.ralsadex.telegramwatch.AppHarness.until;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.ralsadex.telegramwatch.activities.MainChatActivity;

import org.drinkless.td.libcore.telegram.Server;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app in Robolectric, its host here, as Android would (App from the
 * manifest, then the launcher screen) on a stand-in account with a few chats, prints what the
 * chat list shows and draws it into target/start.png. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.reset();
        // Ann's profile photo is only registered on the server, not downloaded, so the app has to
        // fetch it.
        Server.addUser(new TdApi.User(2, "Ann", "Lee", new TdApi.ProfilePhoto(Server.addFile("ann.png", photo()))));
        Server.addUser(new TdApi.User(3, "Bob", "Stone", null));
        // The group photo, by contrast, is already downloaded whole.
        TdApi.ChatPhotoInfo groupPhoto = new TdApi.ChatPhotoInfo(downloaded("family.png", photo()));
        Server.addChat(new TdApi.Chat(10, new TdApi.ChatTypeBasicGroup(), "Family", groupPhoto, new TdApi.ChatPermissions(true), null, 0));
        Server.addChat(new TdApi.Chat(11, new TdApi.ChatTypePrivate(), "Ann Lee", null, new TdApi.ChatPermissions(true), null, 0));
        Server.addChat(new TdApi.Chat(12, new TdApi.ChatTypeBasicGroup(), "News", null, new TdApi.ChatPermissions(false), null, 0));
        Server.addChat(new TdApi.Chat(13, new TdApi.ChatTypePrivate(), "", null, new TdApi.ChatPermissions(true), null, 0));
        Server.addMessage(13, 3, text("Bye"), false);
        Server.addMessage(12, 2, new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{
                new TdApi.PhotoSize(Server.addFile("news.png", photo()))}), new TdApi.FormattedText("", null)), false);
        // A service message adding user 3; the adapter names him through
        // MainChatActivity.chatUsers, which the GetCurrentState answer fills.
        Server.addMessage(10, ME, new TdApi.MessageChatAddMembers(new int[]{3}), false);
        Server.addMessage(11, ME, text("Hi Ann!"), false);
        // The last argument is true only here, so Ann's reply is the one unread message of the
        // start.
        Server.addMessage(11, 2, text("Hello, how are you?"), true);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume, so onCreate's requests go out and onResume
        // registers the screen for updates.
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class, launcher).setup().get();
        RecyclerView chats = activity.findViewById(R.id.recyclerview_chats);
        // Picasso loads the chat photos on its own threads.
        until(() -> chats.getChildCount() == 4 && ((ImageView) chats.getChildAt(1).findViewById(R.id.avatar)).getDrawable() != null);
        // A further 300 ms on the main looper lets tasks posted after the last check run before
        // the window is drawn.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        for (int i = 0; i < chats.getChildCount(); i++) {
            View row = chats.getChildAt(i);
            // One line per visible row: name, last message, then flags for a shown unread mark or
            // group icon.
            System.out.println(((TextView) row.findViewById(R.id.user_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.text_message)).getText()
                    + (row.findViewById(R.id.unread_message).getVisibility() == View.VISIBLE ? " | unread" : "")
                    + (row.findViewById(R.id.group_image).getVisibility() == View.VISIBLE ? " | group" : ""));
        }
        View screen = activity.getWindow().getDecorView();
        // The class runs in native graphics mode, so drawing the decor view into this bitmap
        // renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which under Maven is the
        // project root.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}

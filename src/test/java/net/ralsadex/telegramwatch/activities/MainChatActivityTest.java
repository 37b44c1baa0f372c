/*
 * Robolectric tests of the chat list screen. Each test empties the account with AppHarness.reset,
 * seeds the Server with chats, messages and files, and launches MainChatActivity. Because the
 * client answers on its own thread, each test then waits with until before checking each row's
 * name, preview, unread dot, group icon and avatar, and the intent a tap starts. Rows come in the
 * Server's order, newest last message id first, so the seeding order fixes each row's position.
 */
package net.ralsadex.telegramwatch.activities;

import static net.ralsadex.telegramwatch.AppHarness.ME;
import static net.ralsadex.telegramwatch.AppHarness.downloaded;
import static net.ralsadex.telegramwatch.AppHarness.photo;
import static net.ralsadex.telegramwatch.AppHarness.text;
import static net.ralsadex.telegramwatch.AppHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsadex.telegramwatch.AppHarness;
import net.ralsadex.telegramwatch.R;
import net.ralsadex.telegramwatch.base.App;

import org.drinkless.td.libcore.telegram.Server;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {

    @Before
    public void setUp() {
        AppHarness.reset();
    }

    /**
     * Seeds a chat with no photo, no last message and no unread messages; private chats and basic
     * groups differ in the group icon their rows show.
     */
    static void addChat(long id, String title, boolean isPrivate, boolean canSendMessages) {
        TdApi.ChatType type = isPrivate ? new TdApi.ChatTypePrivate() : new TdApi.ChatTypeBasicGroup();
        Server.addChat(new TdApi.Chat(id, type, title, null, new TdApi.ChatPermissions(canSendMessages), null, 0));
    }

    static RecyclerView launch() {
        return Robolectric.buildActivity(MainChatActivity.class).setup().get().findViewById(R.id.recyclerview_chats);
    }

    /**
     * position counts laid-out children, not adapter positions, so it matches chat order only
     * while every row is on screen.
     */
    static String rowText(RecyclerView chats, int position, int viewId) {
        return ((TextView) chats.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void androidStartsTheAppItsClientAndTheLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.client);
        assertNotNull(App.chatsList);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainChatActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void rowsShowTheChatsAndATapOpensOne() throws Exception {
        // Family gets a downloaded photo, Ann Lee none, and News one not yet downloaded, so each
        // avatar case is covered.
        TdApi.ChatPhotoInfo photo = new TdApi.ChatPhotoInfo(downloaded("family.png", photo()));
        Server.addChat(new TdApi.Chat(10, new TdApi.ChatTypeBasicGroup(), "Family", photo, new TdApi.ChatPermissions(false), null, 0));
        addChat(11, "Ann Lee", true, true);
        Server.addMessage(10, ME, text("Dinner at 8"), false);
        Server.addMessage(11, 2, text("Hello!"), true);
        TdApi.ChatPhotoInfo notDownloaded = new TdApi.ChatPhotoInfo(Server.addFile("news.png", photo()));
        Server.addChat(new TdApi.Chat(12, new TdApi.ChatTypeBasicGroup(), "News", notDownloaded, new TdApi.ChatPermissions(false), null, 0));

        RecyclerView chats = launch();
        // Expected order is Ann Lee (message id 2), Family (id 1), then News (no message, sorted
        // as 0); the wait also covers Family's photo replacing the placeholder.
        until(() -> chats.getChildCount() == 3 && ((ImageView) chats.getChildAt(1).findViewById(R.id.avatar)).getDrawable() != null
                && !ChatActivityTest.shows(chats.getChildAt(1).findViewById(R.id.avatar), R.drawable.ic_round_face));
        assertTrue(ChatActivityTest.shows(chats.getChildAt(0).findViewById(R.id.avatar), R.drawable.ic_round_face));

        assertEquals("Ann Lee", rowText(chats, 0, R.id.user_name));
        assertEquals("Hello!", rowText(chats, 0, R.id.text_message));
        // Ann's message was added unread, so the dot shows; Family's was not, so its dot is
        // INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, chats.getChildAt(0).findViewById(R.id.unread_message).getVisibility());
        assertEquals(View.GONE, chats.getChildAt(0).findViewById(R.id.group_image).getVisibility());
        assertEquals("Family", rowText(chats, 1, R.id.user_name));
        assertEquals("Dinner at 8", rowText(chats, 1, R.id.text_message));
        assertEquals(View.INVISIBLE, chats.getChildAt(1).findViewById(R.id.unread_message).getVisibility());
        assertEquals(View.VISIBLE, chats.getChildAt(1).findViewById(R.id.group_image).getVisibility());

        // A row bound again, to a chat whose photo is not downloaded yet, shows the placeholder.
        RecyclerView.Adapter adapter = chats.getAdapter();
        // A detached holder bound to Family and then to News shows that binding resets the avatar;
        // the second bind is checked with no wait, so the placeholder must be set during
        // bindViewHolder itself.
        RecyclerView.ViewHolder row = adapter.createViewHolder(chats, 0);
        ImageView avatar = row.itemView.findViewById(R.id.avatar);
        adapter.bindViewHolder(row, 1);
        until(() -> avatar.getDrawable() != null && !ChatActivityTest.shows(avatar, R.drawable.ic_round_face));
        adapter.bindViewHolder(row, 2);
        assertTrue(ChatActivityTest.shows(avatar, R.drawable.ic_round_face));

        // Row 1 is Family, chat 10, with no unread messages; its CONSTRUCTOR extra comes out true,
        // while Ann Lee's is false.
        chats.getChildAt(1).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(10, opened.getLongExtra("CHAT_ID", 0));
        assertEquals(0, opened.getIntExtra("UNREAD_COUNT", -1));
        assertTrue(opened.getBooleanExtra("CONSTRUCTOR", false));

        chats.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so this is the second tap's
        // intent.
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("UNREAD_COUNT", -1));
        assertFalse(opened.getBooleanExtra("CONSTRUCTOR", true));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void previewsNameTheLastMessagesContent() throws Exception {
        Server.addUser(new TdApi.User(3, "Bob", "Stone", null));
        List<TdApi.MessageContent> contents = Arrays.asList(new TdApi.MessagePhoto(null, null),
                new TdApi.MessageContactRegistered(), new TdApi.MessageDocument(), new TdApi.MessageVideo(null),
                new TdApi.MessageAnimation(null), new TdApi.MessageSticker(null), new TdApi.MessageLocation(),
                new TdApi.MessageAudio(null), new TdApi.MessageCall(), new TdApi.MessageChatAddMembers(new int[]{2, 3}),
                new TdApi.MessageChatAddMembers(new int[]{4}), new TdApi.MessageVoiceNote(null), text("Hi"));
        // Chats 20 to 32 get message ids 1 to 13 in turn, so rows run from chat 32 (Hi) down to
        // chat 20, whose empty title shows as Deleted account.
        for (int i = 0; i < contents.size(); i++) {
            addChat(20 + i, i == 0 ? "" : "Chat " + i, false, true);
            Server.addMessage(20 + i, ME, contents.get(i), false);
        }

        RecyclerView chats = launch();
        until(() -> chats.getChildCount() == contents.size());

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chats.getChildCount(); i++) {
            rows.add(rowText(chats, i, R.id.user_name) + ": " + rowText(chats, i, R.id.text_message));
        }
        // Bob Stone is named for the member list holding his id 3; the list with only id 4, which
        // has no user on the Server, gets the generic text, and the voice note counts as Other.
        assertEquals(Arrays.asList("Chat 12: Hi", "Chat 11: Other", "Chat 10: New member were added",
                "Chat 9: Bob Stone were added in chat", "Chat 8: Call", "Chat 7: Audio", "Chat 6: Location",
                "Chat 5: Sticker", "Chat 4: GIF", "Chat 3: Video", "Chat 2: Document",
                "Chat 1: A contact has registered with Telegram.", "Deleted account: Image"), rows);
    }
}

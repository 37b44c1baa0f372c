/*
 * Drives ChatActivity in Robolectric against the server's chat 11 with Ann. The tests cover paging
 * history as the list scrolls, read marks, sending text, a picked photo and a voice note, live
 * delivery and read-only mode. Each test starts from AppHarness.reset, builds messages on the
 * server and opens the screen through open() with the same extras MainChatActivity sends. The
 * tests poll with until, because TDLib answers arrive on another thread and reach the list only
 * when the UI looper runs. ChatMediaTest also uses the static helpers row, view, rowText and
 * shows.
 */
package net.ralsadex.telegramwatch.activities;

import static net.ralsadex.telegramwatch.AppHarness.ME;
import static net.ralsadex.telegramwatch.AppHarness.ask;
import static net.ralsadex.telegramwatch.AppHarness.photo;
import static net.ralsadex.telegramwatch.AppHarness.text;
import static net.ralsadex.telegramwatch.AppHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Chat 11, the private chat with Ann (user 2) that setUp creates.
     */
    private static final long CHAT = 11;

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        Server.addUser(new TdApi.User(2, "Ann", "Lee", new TdApi.ProfilePhoto(Server.addFile("ann.png", photo()))));
        MainChatActivityTest.addChat(CHAT, "Ann Lee", true, true);
    }

    static ActivityController<ChatActivity> open(long chatId, int unreadCount, boolean readOnly) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("CHAT_ID", chatId).putExtra("UNREAD_COUNT", unreadCount).putExtra("CONSTRUCTOR", readOnly);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    static View row(ChatActivity activity, int position) {
        // Null when the position has no laid-out row, so callers poll with until or scroll first.
        RecyclerView.ViewHolder holder = activity.recyclerViewChat.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static boolean shows(View view, int drawable) {
        Object shown = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        // Drawables loaded from the same resource share a constant state, so equal states tell
        // which resource the view shows. An ImageView is checked by its drawable, any other view
        // by its background.
        return shown != null && ((Drawable) shown).getConstantState()
                .equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(ChatActivity activity, int position, int viewId) {
        View row = row(activity, position);
        return row == null ? null : (T) row.findViewById(viewId);
    }

    static String rowText(ChatActivity activity, int position, int viewId) {
        TextView text = view(activity, position, viewId);
        return text == null ? null : text.getText().toString();
    }

    static void await(CountDownLatch latch) {
        try {
            // Blocks whatever thread calls it, here TDLib's callback thread, until the latch
            // opens.
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void historyLoadsInPagesAsTheListScrollsUp() throws Exception {
        // Even numbers are mine and odd ones Ann's, so m40 is mine and m39, at position 1, is
        // Ann's.
        for (int i = 1; i <= 40; i++) {
            Server.addMessage(CHAT, i % 2 == 0 ? ME : 2, text("m" + i), false);
        }
        ActivityController<ChatActivity> controller = open(CHAT, 0, false);
        ChatActivity activity = controller.get();
        assertTrue(Server.isOpened(CHAT));

        // The first page holds 15 messages, newest at position 0.
        until(() -> activity.messages.size() == 15 && "m40".equals(rowText(activity, 0, R.id.name)));
        // The GetMe reply asks for the next page while the top of the list has asked for it.
        CountDownLatch busy = new CountDownLatch(1);
        // The callback holds TDLib's client thread, so whatever the two reloadChat calls send
        // waits behind it.
        App.client.send(new TdApi.GetMe(), object -> await(busy));
        activity.reloadChat();
        activity.reloadChat();
        busy.countDown();
        // Once the GetMe round-trip returns, answers sent before it have been handled, but the UI
        // looper has not run, so the list still holds 15. It then reaches 30: one page for the two
        // calls.
        ask(new TdApi.GetMe());
        assertEquals(15, activity.messages.size());
        until(() -> activity.messages.size() == 30);
        // Scrolling to the oldest loaded row asks for the next page: 30, then 40, the last page
        // holding the 10 left.
        while (activity.messages.size() < 40) {
            int loaded = activity.messages.size();
            activity.recyclerViewChat.scrollToPosition(loaded - 1);
            until(() -> activity.messages.size() > loaded);
        }
        activity.recyclerViewChat.scrollToPosition(39);
        until(() -> row(activity, 39) != null);
        Set<Long> ids = new HashSet<>();
        activity.messages.forEach(message -> ids.add(message.msg.id));
        // 40 distinct ids among 40 entries means no page was added twice.
        assertEquals(40, ids.size());
        assertEquals(40, activity.messages.size());

        activity.recyclerViewChat.scrollToPosition(0);
        // Row 1 is m39 from Ann, which carries her name and, once downloaded, her photo in place
        // of the round face placeholder.
        until(() -> "Ann Lee".equals(rowText(activity, 1, R.id.username))
                && ((ImageView) view(activity, 1, R.id.avatar)).getDrawable() != null
                && !shows(view(activity, 1, R.id.avatar), R.drawable.ic_round_face));
        View mine = row(activity, 0).findViewById(R.id.messageBackground);
        View theirs = row(activity, 1).findViewById(R.id.messageBackground);
        assertTrue(shows(mine, R.drawable.bg_my_message));
        // My bubble is pinned to the parent's end and Ann's to its start, each with the other side
        // unset.
        assertEquals(ConstraintSet.PARENT_ID, ((ConstraintLayout.LayoutParams) mine.getLayoutParams()).endToEnd);
        assertEquals(ConstraintSet.UNSET, ((ConstraintLayout.LayoutParams) mine.getLayoutParams()).startToStart);
        assertTrue(shows(theirs, R.drawable.bg_message));
        assertEquals(ConstraintSet.PARENT_ID, ((ConstraintLayout.LayoutParams) theirs.getLayoutParams()).startToStart);
        assertEquals(ConstraintSet.UNSET, ((ConstraintLayout.LayoutParams) theirs.getLayoutParams()).endToEnd);

        controller.pause().stop().destroy();
        // Destroying the screen closes the chat on the server, after a round-trip through the
        // client thread.
        until(() -> !Server.isOpened(CHAT));
    }

    @Test
    public void unreadRowsHaveOneCheckUntilTheBottomIsReached() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Messages 6 to 25 are unread, 20 in all, matching the count passed to open.
            Server.addMessage(CHAT, 2, text("m" + i), i > 5);
        }
        ChatActivity activity = open(CHAT, 20, false).get();
        until(() -> activity.messages.size() == 25 && row(activity, 19) != null);
        // Opening with 20 unread leaves the list short of the newest end, so it can still scroll
        // down.
        assertTrue(activity.recyclerViewChat.canScrollVertically(1));
        for (int i = 0; i < activity.recyclerViewChat.getChildCount(); i++) {
            View row = activity.recyclerViewChat.getChildAt(i);
            int position = activity.recyclerViewChat.getChildAdapterPosition(row);
            // The 20 unread rows, positions 0 to 19, show one check; the 5 read ones show two.
            assertTrue(shows(row.findViewById(R.id.unread_message),
                    position < 20 ? R.drawable.ic_baseline_done_24 : R.drawable.ic_baseline_done_all_24));
        }
        // The server counts the chat as read while the rows keep their single check.
        until(() -> ((TdApi.Chat) ask(new TdApi.GetChat(CHAT))).unreadCount == 0);

        // The user scrolls down to the newest message.
        activity.recyclerViewChat.scrollBy(0, 10000);
        // Reaching the bottom turns the newest row's single check into two.
        until(() -> row(activity, 0) != null && shows(row(activity, 0).findViewById(R.id.unread_message), R.drawable.ic_baseline_done_all_24));
    }

    @Test
    public void sendingATextClearsTheFieldAndShowsItAtTheBottom() throws Exception {
        Server.addMessage(CHAT, 2, text("Hi"), false);
        ChatActivity activity = open(CHAT, 0, false).get();
        until(() -> "Hi".equals(rowText(activity, 0, R.id.name)));

        activity.textToSend.setText("Hello Ann");
        activity.btnSend.performClick();
        // The field is emptied within the click, before any answer from TDLib.
        assertEquals("", activity.textToSend.getText().toString());
        until(() -> "Hello Ann".equals(rowText(activity, 0, R.id.name)));
        TdApi.Messages newest = ask(new TdApi.GetChatHistory(CHAT, 0, 0, 1, false));
        assertEquals("Hello Ann", ((TdApi.MessageText) newest.messages[0].content).text.text);
        // The server's newest message is the text, sent as outgoing.
        assertTrue(newest.messages[0].isOutgoing);
    }

    /**
     * Android's MediaStore: the picked image's row.
     */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * The path that the matching query returns; the test sets it before the provider is
         * registered.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a lookup of image id 42 by the _id selection gets a row; any other query
            // returns an empty cursor with the asked columns. The row has one value, so it fits a
            // one-column projection.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && "_id=?".equals(selection) && "42".equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPickedPhotoIsCountedAndSentByItsMediaStorePath() throws Exception {
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), photo());
        MediaStoreImages.path = picked.getPath();
        // Registered under MediaStore's authority, so the app's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        ChatActivity activity = open(CHAT, 0, false).get();

        activity.findViewById(R.id.btnAttach).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // A documents-provider URI for image 42, as a file picker would return it; the app gets
        // from it to MediaStore row 42 and its path.
        Uri image = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("1 photo", ((TextView) activity.findViewById(R.id.countFiles)).getText().toString());

        activity.btnSend.performClick();
        // Without the storage permission the first send only asks for it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.btnSend.performClick();
        until(() -> !activity.messages.isEmpty() && activity.messages.get(0).msg.content instanceof TdApi.MessagePhoto);
        TdApi.Messages newest = ask(new TdApi.GetChatHistory(CHAT, 0, 0, 1, false));
        // The photo goes out with the picked file's own path, and the counter is cleared.
        assertEquals(picked.getPath(), ((TdApi.MessagePhoto) newest.messages[0].content).photo.sizes[0].photo.local.path);
        assertEquals("", ((TextView) activity.findViewById(R.id.countFiles)).getText().toString());

        // A gallery app hands back the MediaStore URI itself; a text sent after it goes as text.
        Uri media = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(media));
        assertEquals("1 photo", ((TextView) activity.findViewById(R.id.countFiles)).getText().toString());
        activity.btnSend.performClick();
        activity.textToSend.setText("Nice view");
        activity.btnSend.performClick();
        until(() -> activity.messages.size() == 3);
        ask(new TdApi.GetMe());
        shadowOf(Looper.getMainLooper()).idle();
        // After a TDLib round-trip and a UI idle the count is still 3, so the text did not take
        // the photo along a second time.
        assertEquals(3, activity.messages.size());
        newest = ask(new TdApi.GetChatHistory(CHAT, 0, 0, 2, false));
        assertEquals("Nice view", ((TdApi.MessageText) newest.messages[0].content).text.text);
        // Newest first: the text, then the second photo with the same MediaStore path.
        assertEquals(picked.getPath(), ((TdApi.MessagePhoto) newest.messages[1].content).photo.sizes[0].photo.local.path);
    }

    @Test
    public void theMicrophoneAsksForStorageThenRecordsAndSendsAVoiceNote() throws Exception {
        ChatActivity activity = open(CHAT, 0, false).get();
        View microphone = activity.findViewById(R.id.btnMicr);

        microphone.performClick();
        // The first tap only asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long start = System.currentTimeMillis();
        microphone.performClick();
        Thread.sleep(1100);
        microphone.performClick();
        // Whole seconds between starting and stopping; for example, 1.3 s elapsed gives 1, so the
        // note's duration must be exactly 1.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        until(() -> !activity.messages.isEmpty());
        TdApi.Messages newest = ask(new TdApi.GetChatHistory(CHAT, 0, 0, 1, false));
        int duration = ((TdApi.MessageVoiceNote) newest.messages[0].content).voiceNote.duration;
        assertTrue(duration >= 1 && duration <= seconds);
    }

    @Test
    public void newMessagesShowInTheOpenChatAndMoveTheirChatToTheFront() throws Exception {
        MainChatActivityTest.addChat(12, "Bob Stone", true, true);
        Server.addMessage(12, 3, text("Old news"), false);
        Server.addMessage(CHAT, 2, text("Hi"), false);
        ActivityController<MainChatActivity> main = Robolectric.buildActivity(MainChatActivity.class).setup();
        RecyclerView chats = main.get().findViewById(R.id.recyclerview_chats);
        until(() -> chats.getChildCount() == 2);
        // Tapping the first row makes MainChatActivity start ChatActivity; the pause and stop
        // mimic Android leaving the list behind.
        chats.getChildAt(0).performClick();
        main.pause().stop();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        until(() -> "Hi".equals(rowText(chat.get(), 0, R.id.name)));

        Server.deliver(CHAT, 2, text("Are you there?"));
        until(() -> "Are you there?".equals(rowText(chat.get(), 0, R.id.name)));
        // A message delivered to the open chat is marked read on the server.
        until(() -> ((TdApi.Chat) ask(new TdApi.GetChat(CHAT))).unreadCount == 0);

        Server.deliver(12, 3, text("Big news"));
        // A message for chat 12 moves it to the front of the shared list while the chat screen is
        // still open.
        until(() -> App.chatsList.getChatList().get(0).id == 12);
        chat.pause().stop().destroy();
        // Coming back runs onResume, which rebinds the list, so row 0 now shows Bob's chat with
        // its new message.
        main.restart().resume();
        until(() -> "Bob Stone".equals(MainChatActivityTest.rowText(chats, 0, R.id.user_name))
                && "Big news".equals(MainChatActivityTest.rowText(chats, 0, R.id.text_message)));
    }

    @Test
    public void aReadOnlyChatHidesTheInput() {
        // true under the "CONSTRUCTOR" extra marks the chat as one the user cannot write in.
        ChatActivity activity = open(CHAT, 0, true).get();
        for (int id : new int[]{R.id.editText, R.id.btnSend, R.id.btnAttach, R.id.btnMicr}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}

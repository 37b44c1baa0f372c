/*
 * Checks each media kind a chat row can show, using chat 11 with messages that all come from Ann.
 * openWith stores them on the server oldest first and opens ChatActivity. Each test polls until
 * downloads and images have reached the rows. The last test binds one view holder to every message
 * in turn, to check that a row keeps nothing from the message it showed before.
 */
package net.ralsadex.telegramwatch.activities;

import static net.ralsadex.telegramwatch.AppHarness.downloaded;
import static net.ralsadex.telegramwatch.AppHarness.photo;
import static net.ralsadex.telegramwatch.AppHarness.until;
import static net.ralsadex.telegramwatch.activities.ChatActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.ralsadex.telegramwatch.AppHarness;
import net.ralsadex.telegramwatch.R;

import org.drinkless.td.libcore.telegram.Server;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The media rows of ChatAdapter, in ChatActivity as the app joins them. The screen is tall enough
 * to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatMediaTest {

    @Before
    public void setUp() {
        // Resets the server, Picasso's provider and the update handler before each test.
        AppHarness.reset();
    }

    /**
     * A chat with these messages from Ann, oldest first: the last is at position 0.
     */
    private static ChatActivity openWith(TdApi.MessageContent... contents) {
        MainChatActivityTest.addChat(11, "Ann Lee", true, true);
        Server.addUser(new TdApi.User(2, "Ann", "Lee", null));
        for (TdApi.MessageContent content : contents) {
            Server.addMessage(11, 2, content, false);
        }
        // No unread messages, and writing is allowed.
        return ChatActivityTest.open(11, 0, false).get();
    }

    private static byte[] lottie() throws IOException {
        ByteArrayOutputStream tgs = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(tgs)) {
            // A minimal Lottie document, 100 by 100 at 30 frames per second with no layers,
            // gzipped the way a .tgs sticker file is.
            gzip.write("{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        return tgs.toByteArray();
    }

    private static boolean hasImage(ChatActivity activity, int position) {
        ImageView image = view(activity, position, R.id.img);
        // False while the row is not laid out, while its image is hidden, or until something has
        // been set on it.
        return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
    }

    @Test
    public void aPhotoIsDownloadedShownAndOpensFullScreen() throws Exception {
        ChatActivity activity = openWith(new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{
                new TdApi.PhotoSize(Server.addFile("photo.png", photo()))}), new TdApi.FormattedText("", null)));
        until(() -> hasImage(activity, 0));

        view(activity, 0, R.id.img).performClick();
        // Tapping the image opens the full-screen view, and back closes it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageFormChat).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.imageFormChat).getVisibility());
    }

    @Test
    public void stickersShowAsImagesOrAsTheirGzippedLottieAnimation() throws Exception {
        // Positions from newest: 0 is the ungzipped plain.tgs, 1 the gzipped animation, 2 the
        // static webp.
        ChatActivity activity = openWith(
                new TdApi.MessageSticker(new TdApi.Sticker(false, Server.addFile("static.webp", photo()))),
                new TdApi.MessageSticker(new TdApi.Sticker(true, Server.addFile("animated.tgs", lottie()))),
                new TdApi.MessageSticker(new TdApi.Sticker(true, Server.addFile("plain.tgs", "{}".getBytes(StandardCharsets.UTF_8)))));
        // Downloads run in the order the rows were bound: position 0 first.
        until(() -> hasImage(activity, 2) && view(activity, 1, R.id.animation_sticker) != null
                && ((LottieAnimationView) view(activity, 1, R.id.animation_sticker)).getComposition() != null);

        assertEquals(View.VISIBLE, view(activity, 1, R.id.animation_sticker).getVisibility());
        // The animated sticker shows in the Lottie view with the image view hidden.
        assertEquals(View.GONE, view(activity, 1, R.id.img).getVisibility());
        // Bytes that are not gzip leave the Lottie view hidden.
        assertEquals(View.GONE, view(activity, 0, R.id.animation_sticker).getVisibility());
    }

    @Test
    public void voiceNotesAndAudioPlayOnATap() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, so index 0 is the player created by the first
        // tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Any data source gets default media info, so a player can be prepared from any of the
        // files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ChatActivity activity = openWith(
                new TdApi.MessageAudio(new TdApi.Audio(Server.addFile("song.mp3", new byte[3000]))),
                new TdApi.MessageVoiceNote(new TdApi.VoiceNote(3, Server.addFile("voice.oga", new byte[3000]))));
        // Position 0 is the voice note, whose play button shows before any download; position 1 is
        // the audio, whose image turns into a play icon.
        assertEquals(View.VISIBLE, view(activity, 0, R.id.imgPlay).getVisibility());
        until(() -> view(activity, 1, R.id.img) != null
                && ChatActivityTest.shows(view(activity, 1, R.id.img), R.drawable.ic_baseline_play_circle_outline_24));

        view(activity, 0, R.id.imgPlay).performClick();
        assertTrue(players.get(0).isPlaying());
        view(activity, 1, R.id.img).performClick();
        // The second tap, on the audio row, starts a second player.
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void aVideoDownloadsWholeAndPlaysFullScreenAndAGifShows() throws Exception {
        // The last video was partly downloaded before: the rest is fetched too.
        ChatActivity activity = openWith(
                new TdApi.MessageAnimation(new TdApi.Animation(Server.addFile("cat.gif", photo()))),
                new TdApi.MessageVideo(new TdApi.Video(Server.addFile("clip.mp4", new byte[20000]))),
                new TdApi.MessageVideo(new TdApi.Video(Server.download(Server.addFile("half.mp4", new byte[20000]).id, 5000))));
        // Position 0 is the half-downloaded video, 1 the video not yet downloaded and 2 the gif.
        // Both videos need their play button and the gif its image.
        until(() -> view(activity, 0, R.id.imgPlay) != null && view(activity, 0, R.id.imgPlay).getVisibility() == View.VISIBLE
                && view(activity, 1, R.id.imgPlay) != null && view(activity, 1, R.id.imgPlay).getVisibility() == View.VISIBLE
                && hasImage(activity, 2));
        for (int position = 0; position < 3; position++) {
            // Each progress bar is gone once its download is complete.
            assertEquals(View.GONE, view(activity, position, R.id.progressDownloadVideo).getVisibility());
        }

        view(activity, 0, R.id.imgPlay).performClick();
        // The play button opens the full-screen video view, and back hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoFromChat).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.videoFromChat).getVisibility());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowBoundAgainShowsNothingOfItsLastMessage() throws Exception {
        // A file the row treats as still downloading: binding position 1 shows a progress bar for
        // it.
        TdApi.File downloading = new TdApi.File(100, new TdApi.LocalFile("/partial/cat.gif", true, false, 10), new TdApi.RemoteFile("cat.gif", 5000));
        ChatActivity activity = openWith(
                new TdApi.MessageSticker(new TdApi.Sticker(false, downloaded("static.webp", photo()))),
                new TdApi.MessageSticker(new TdApi.Sticker(true, downloaded("animated.tgs", lottie()))),
                new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(downloaded("photo.png", photo()))}), new TdApi.FormattedText("", null)),
                new TdApi.MessageAnimation(new TdApi.Animation(downloading)),
                new TdApi.MessageVideo(new TdApi.Video(downloaded("clip.mp4", new byte[20000]))));
        until(() -> activity.messages.size() == 5);
        RecyclerView.Adapter adapter = activity.chatAdapter;
        // One holder of view type 0, bound in turn to all five messages; newest first, they are
        // video, animation, photo, animated sticker and static sticker.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(activity.recyclerViewChat, 0);
        View play = holder.itemView.findViewById(R.id.imgPlay);

        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, play.getVisibility());
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.progressDownloadVideo).getVisibility());
        // The downloading animation hides the play button the video showed and drops its click
        // listener.
        assertEquals(View.GONE, play.getVisibility());
        assertFalse(play.hasOnClickListeners());
        adapter.bindViewHolder(holder, 2);
        // The photo hides the progress bar left by the animation.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.progressDownloadVideo).getVisibility());
        adapter.bindViewHolder(holder, 3);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.animation_sticker).getVisibility());
        adapter.bindViewHolder(holder, 4);
        // The static sticker hides the Lottie view left by the animated one and leaves no image
        // click listener from earlier messages.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.animation_sticker).getVisibility());
        assertFalse(holder.itemView.findViewById(R.id.img).hasOnClickListeners());
    }
}

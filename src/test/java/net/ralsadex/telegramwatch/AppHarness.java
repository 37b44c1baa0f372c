package net.ralsadex.telegramwatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ralsadex.telegramwatch.base.App;

import org.drinkless.td.libcore.telegram.Server;
import org.drinkless.td.libcore.telegram.TdApi;
import org.robolectric.Robolectric;

/**
 * What the tests and the start share: Android's part at app start, the stand-in account started
 * afresh, waiting while the UI and TDLib threads work, and reading the account back through TDLib.
 */
public final class AppHarness {

    public static final int ME = 1;

    private AppHarness() {
    }

    /**
     * Robolectric does not create the manifest's providers: Picasso's is created here. A screen
     * of an earlier test no longer gets the updates.
     */
    public static void reset() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        App.updateHandler(null);
        Server.reset(new TdApi.User(ME, "Alex", "Smith", null));
    }

    public static TdApi.MessageText text(String text) {
        return new TdApi.MessageText(new TdApi.FormattedText(text, null));
    }

    /**
     * A file that the server holds and that is already downloaded whole.
     */
    public static TdApi.File downloaded(String remoteId, byte[] bytes) {
        return Server.download(Server.addFile(remoteId, bytes).id, 0);
    }

    public static byte[] photo() throws IOException {
        try (InputStream in = AppHarness.class.getResourceAsStream("/photo.png")) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs the UI thread until the condition holds, for at most 20 seconds.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The account's answer to a request, as any other part of the app would get it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends TdApi.Object> T ask(TdApi.Function function) {
        CompletableFuture<TdApi.Object> answer = new CompletableFuture<>();
        App.client.send(function, answer::complete);
        try {
            return (T) answer.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * On start, creates the process-wide TDLib client through MyClient with itself as the result
 * callback, and fetches the shared ChatsList. Every result TDLib delivers to that callback is
 * forwarded to whichever handler was last registered with updateHandler. Results arriving while no
 * handler is set are dropped.
 */
package net.ralsadex.telegramwatch.base;

import android.app.Application;

import net.ralsadex.telegramwatch.utils.ChatsList;
import net.ralsadex.telegramwatch.utils.MyClient;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class App extends Application implements MyClient.Callback {

    public static Client client;
    public static Client.ResultHandler updateHandler;
    public static ChatsList chatsList;

    @Override
    public void onCreate() {
        super.onCreate();

        client = MyClient.getClient(this);
        chatsList = ChatsList.getInstance();
    }

    public static void updateHandler(Client.ResultHandler newHandler) {
        updateHandler = newHandler;
    }

    @Override
    public void onResult(TdApi.Object object) {
        if (updateHandler != null) {
            updateHandler.onResult(object);
        }
    }
}

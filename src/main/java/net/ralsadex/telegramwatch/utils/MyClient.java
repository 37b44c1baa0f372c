/*
 * Lazily creates one TDLib client for the process and returns it on every call. The callback given
 * on the first call receives all of that client's results, and callbacks passed on later calls are
 * ignored.
 */
package net.ralsadex.telegramwatch.utils;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class MyClient {

    private static Client client;

    private MyClient() {

    }

    public static Client getClient(Callback callback) {
        if (client == null) {
            client = Client.create(callback, null, null);
        }
        return client;
    }

    public interface Callback extends Client.ResultHandler {
        void onResult(TdApi.Object object);
    }

}

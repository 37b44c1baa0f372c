/*
 * Handles an incoming push message by turning its data map into a JSON payload and passing it to
 * TDLib. It reuses App.client when one exists. Otherwise it creates a fresh client whose updates
 * go to notificationDefaultHandler, then asks that client for its authorization state. It then
 * sends three requests on the same client: reading the notification_group_size_max option,
 * GetPushReceiverId and ProcessPushNotification with the payload. Each reply is only written to
 * the log, and the constructor switches pick a log label without changing any state.
 */
package net.ralsadex.telegramwatch.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.ralsadex.telegramwatch.base.App;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and reassigned on every push, so it refers to the client used by the latest message.
     */
    public static Client client;
    Context context = this;

    @Override
    public void onNewToken(String s) {

    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Logs the push data map at error level under the tag "fbs". TDLib reads the same map as
        // JSON.
        Log.e("fbs", "remoteMessage  - " +remoteMessage.getData().toString());
        // The same JSON text is passed to both push requests below.
        String payload = new JSONObject(remoteMessage.getData()).toString();

        client = App.client;

        // Without an app client, a separate client is created, and both its updates and its
        // authorization-state reply go to notificationDefaultHandler; no exception handlers are
        // given to it.
        if (client == null) {
            client = Client.create(new notificationDefaultHandler(), null, null);

            client.send(new TdApi.GetAuthorizationState(), new notificationDefaultHandler());
        }


        // The option is only read and logged; its value is not used.
        TdApi.GetOption getOption = new TdApi.GetOption(
                "notification_group_size_max"
        );

        client.send(getOption, new Client.ResultHandler() {
            @Override
            public void onResult(TdApi.Object object) {
                Log.e("!!!", "" + object.toString());
            }

        }, new Client.ExceptionHandler() {
            @Override
            public void onException(Throwable e) {
                Log.e("!!!", "" + e.toString());
            }
        });

        // TDLib constructor ids of notification updates
        client.send(new TdApi.GetPushReceiverId(payload), new Client.ResultHandler() {
            @Override
            public void onResult(TdApi.Object object) {
                Log.e("!!!", "2 - object " + object.toString());

                // The switch only selects a log label by constructor id; every branch, including
                // default, leaves state unchanged.
                switch (object.getConstructor()) {
                    case -1306672221: {
                        Log.e("!!!", "2 - UpdateActiveNotifications");
                        break;
                    }
                    case 179233243: {
                        Log.e("!!!", "2 - UpdateHavePendingNotifications");
                        break;
                    }
                    case -1897496876: {
                        Log.e("!!!", "2 - UpdateNotification");
                        break;
                    }
                    case 786679952: {
                        Log.e("!!!", "2 - UpdateActiveNotifications");
                        break;
                    }
                    default:
                        break;
                }
            }
        }, null);


        // Gives TDLib the payload to process; the reply, like the others, is only logged.
        client.send(new TdApi.ProcessPushNotification(payload),
                new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        Log.e("!!!", "3 - object " + object.toString());

                        switch (object.getConstructor()) {
                            case -1306672221: {
                                Log.e("!!!", "3 - UpdateActiveNotifications");
                                break;
                            }
                            case 179233243: {
                                Log.e("!!!", "3 - UpdateHavePendingNotifications");
                                break;
                            }
                            case -1897496876: {
                                Log.e("!!!", "3 - UpdateNotification");
                                break;
                            }
                            case 786679952: {
                                Log.e("!!!", "3 - UpdateActiveNotifications");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }, null);


    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }


    /**
     * Update handler for a client created inside this service; it logs each object and matches one
     * more constructor id than the request handlers do.
     */
    class notificationDefaultHandler implements Client.ResultHandler {

        @Override
        public void onResult(TdApi.Object object) {


            Log.e("!!!", "notificationDefaultHandler - " + object.toString());

            switch (object.getConstructor()) {
                case -1306672221: {
                    Log.e("!!!", "3 - UpdateActiveNotifications");
                    break;
                }
                case -803163050: {
                    Log.e("!!!", "3 - UpdateChatNotificationSettings");
                    break;
                }
                case 179233243: {
                    Log.e("!!!", "3 - UpdateHavePendingNotifications");
                    break;
                }
                case -1897496876: {
                    Log.e("!!!", "3 - UpdateNotification");
                    break;
                }
                case 786679952: {
                    Log.e("!!!", "3 - UpdateActiveNotifications");
                    break;
                }
                default:
                    break;
            }
        }

    }

}

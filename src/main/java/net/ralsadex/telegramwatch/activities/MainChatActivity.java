/*
 * Lists the account's chats from TDLib. onCreate empties the shared App list and sends
 * GetCurrentState and GetChats. onResult turns the Chats reply into one GetChat per id and appends
 * each Chat that comes back on the UI thread. UpdateUser objects, alone or inside an Updates
 * reply, fill the static user map.
 */
package net.ralsadex.telegramwatch.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import net.ralsadex.telegramwatch.R;
import net.ralsadex.telegramwatch.adapters.ConversationAdapter;
import net.ralsadex.telegramwatch.base.App;
import net.ralsadex.telegramwatch.utils.MyClient;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Launcher screen: the account's chats. A tap on a chat opens ChatActivity, which changes the
 * shared chat list while it is open; the list is shown again as it stands on coming back.
 */
public class MainChatActivity extends AppCompatActivity implements MyClient.Callback {

    /**
     * User id to user, from UpdateUser; ConversationAdapter names added members with it.
     */
    public static HashMap<Integer, TdApi.User> chatUsers = new HashMap<>();

    private ArrayList<TdApi.Chat> chatList;
    private ConversationAdapter conversationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_chat);

        chatList = App.chatsList.getChatList();
        // The list is shared through App.chatsList and outlives this activity, so a second
        // onCreate would otherwise append every chat again.
        chatList.clear();

        RecyclerView recyclerViewChats = findViewById(R.id.recyclerview_chats);
        recyclerViewChats.setLayoutManager(new LinearLayoutManager(this));
        conversationAdapter = new ConversationAdapter(chatList, this, App.client, new ConversationAdapter.IClickChatListener() {
            @Override
            public void onClickChat(long chatId, int unreadMessageCount, boolean unableToWrite) {
                Intent intent = new Intent(MainChatActivity.this, ChatActivity.class);
                intent.putExtra("CHAT_ID", chatId);
                intent.putExtra("UNREAD_COUNT", unreadMessageCount);
                // The key is "CONSTRUCTOR" but the value is unableToWrite; ChatActivity reads it
                // under that key and hides its input when it is true.
                intent.putExtra("CONSTRUCTOR", unableToWrite);
                startActivity(intent);
            }
        });
        recyclerViewChats.setAdapter(conversationAdapter);

        // GetCurrentState's Updates carry an UpdateUser for each known user.
        App.client.send(new TdApi.GetCurrentState(), this);
        // Asks for up to 100 chat ids from the top of the list: Long.MAX_VALUE as the offset order
        // means the list is read from its start.
        App.client.send(new TdApi.GetChats(null, Long.MAX_VALUE, 0, 100), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this screen the receiver of TDLib updates again, since another screen may have
        // taken them while this one was stopped.
        App.updateHandler(this);
        // ChatActivity may have reordered or changed the shared list, so every row is rebound
        // rather than tracked item by item.
        conversationAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the TDLib client thread; the list changes on the UI thread.
     */
    @Override
    public void onResult(TdApi.Object object) {
        switch (object.getConstructor()) {
            case TdApi.Chats.CONSTRUCTOR:
                for (long chatId : ((TdApi.Chats) object).chatIds) {
                    App.client.send(new TdApi.GetChat(chatId), this);
                }
                break;
            case TdApi.Chat.CONSTRUCTOR:
                // The callback runs off the UI thread, so the list and adapter are only touched
                // inside the posted runnable; rows appear in the order the Chat answers arrive.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatList.add((TdApi.Chat) object);
                        conversationAdapter.notifyItemInserted(chatList.size() - 1);
                    }
                });
                break;
            case TdApi.Updates.CONSTRUCTOR:
                for (TdApi.Update update : ((TdApi.Updates) object).updates) {
                    // Recursing sends each nested UpdateUser to the case below; other kinds fall
                    // to default.
                    onResult(update);
                }
                break;
            case TdApi.UpdateUser.CONSTRUCTOR:
                TdApi.User user = ((TdApi.UpdateUser) object).user;
                chatUsers.put(user.id, user);
                break;
            default:
                break;
        }
    }
}

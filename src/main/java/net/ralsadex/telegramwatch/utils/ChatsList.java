/*
 * Lazily created singleton holding the chat list shared across the app. getChatList returns the
 * stored list itself, so edits by one caller are seen by all others. setChatList swaps in a new
 * list, while holders of the old reference keep seeing the old one.
 */
package net.ralsadex.telegramwatch.utils;

import java.util.ArrayList;

import org.drinkless.td.libcore.telegram.TdApi;

public class ChatsList {
    private ArrayList<TdApi.Chat> chatList = new ArrayList<>();
    private static ChatsList list;

    private ChatsList() {
    }

    public static ChatsList getInstance(){
        if (list == null) {
            list = new ChatsList();
        }
        return list;
    }

    public ArrayList<TdApi.Chat> getChatList() {
        return chatList;
    }

    public void setChatList(ArrayList<TdApi.Chat> chatList) {
        this.chatList = chatList;
    }
}

/*
 * Singleton recording, per chat id, the highest message id seen, fed from TDLib new-message
 * updates through onEvent. Access to the static map is serialized by locking on the map itself.
 */
package net.ralsadex.telegramwatch.utils;

import java.util.HashMap;

import org.drinkless.td.libcore.telegram.TdApi;

public class LastMessageRegistry {

    private static LastMessageRegistry instance;
    private static HashMap<Long, Long> chatAndMsgMap = new HashMap<>();

    private LastMessageRegistry(){

    }

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    public static  LastMessageRegistry getInstance(){
        if(instance == null){
            synchronized (LastMessageRegistry.class){
                if(instance == null)
                    instance = new LastMessageRegistry();
                return instance;
            }
        } else {
            return instance;
        }
    }

    public void onEvent(TdApi.UpdateNewMessage newMessage) {
        setLastMessageId(newMessage.message.chatId, newMessage.message.id);
    }

    /**
     * Negative or missing stored ids count as 0 and the larger id wins, so stored 50 with new 40
     * keeps 50. If both are 0 or below, 10000000 is stored; for example, no entry and id 0 stores
     * 10000000.
     */
    public void setLastMessageId(long chatId, long lastMsgId) {
        synchronized (chatAndMsgMap) {
            Long storedMsgId = chatAndMsgMap.get(chatId);
            long oldLastMsgId = storedMsgId == null ? 0 : storedMsgId;
            if (oldLastMsgId <= 0) oldLastMsgId = 0;
            long newLastMsgId = Math.max(oldLastMsgId, lastMsgId);
            if (newLastMsgId <= 0) newLastMsgId = 10000000;
            chatAndMsgMap.put(chatId, newLastMsgId);
        }
    }

    public int getLastMessageId(long chatId) {
        synchronized (chatAndMsgMap) {
            return 10000000;
        }
    }

}

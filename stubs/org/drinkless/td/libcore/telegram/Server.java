package org.drinkless.td.libcore.telegram;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Telegram's server and TDLib's local database, behind the TDLib stand-in Client:
 * one signed-in account in memory, shared by every Client of the process. Each answer is computed
 * from the account and the request. The public methods are the server side that the start
 * command and the tests fill the account with. A file is one object, shared by the messages that
 * hold it, so a finished download shows in them as it would after TDLib's updateFile.
 */
public final class Server {

    private static final List<Client> clients = new ArrayList<>();
    private static final Map<Integer, TdApi.User> users = new LinkedHashMap<>();
    private static final Map<Long, TdApi.Chat> chats = new HashMap<>();
    /** Each chat's messages, oldest first. */
    private static final Map<Long, List<TdApi.Message>> histories = new HashMap<>();
    /** Unread incoming messages: message id to chat id. */
    private static final Map<Long, Long> unread = new HashMap<>();
    private static final Set<Long> openedChats = new HashSet<>();
    private static final Map<Integer, TdApi.File> files = new HashMap<>();
    private static final Map<Integer, byte[]> fileBytes = new HashMap<>();
    private static final Map<String, TdApi.OptionValue> options = new HashMap<>();
    private static TdApi.User me;
    private static long lastMessageId;
    private static int lastFileId;
    private static java.io.File filesDirectory;

    private Server() {
    }

    static synchronized void connect(Client client) {
        clients.add(client);
    }

    /**
     * Starts afresh: an empty account, signed in as the given user. Connected clients stay.
     */
    public static synchronized void reset(TdApi.User account) {
        users.clear();
        chats.clear();
        histories.clear();
        unread.clear();
        openedChats.clear();
        files.clear();
        fileBytes.clear();
        options.clear();
        lastMessageId = 0;
        lastFileId = 0;
        me = account;
        users.put(me.id, me);
        try {
            filesDirectory = Files.createTempDirectory("tdlib-files").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void addUser(TdApi.User user) {
        users.put(user.id, user);
    }

    /**
     * From here on the server keeps the chat's last message, and its unread count grows with each
     * unread message added.
     */
    public static synchronized void addChat(TdApi.Chat chat) {
        chats.put(chat.id, chat);
        histories.put(chat.id, new ArrayList<>());
    }

    public static synchronized void setOption(String name, TdApi.OptionValue value) {
        options.put(name, value);
    }

    public static synchronized boolean isOpened(long chatId) {
        return openedChats.contains(chatId);
    }

    /**
     * A file that the server holds and nothing has downloaded yet.
     */
    public static synchronized TdApi.File addFile(String remoteId, byte[] bytes) {
        TdApi.File file = new TdApi.File(++lastFileId, new TdApi.LocalFile("", false, false, 0),
                new TdApi.RemoteFile(remoteId, bytes.length));
        files.put(file.id, file);
        fileBytes.put(file.id, bytes);
        return file;
    }

    /**
     * Copies the file's first limit bytes (all of them with 0) into the local files folder.
     */
    public static synchronized TdApi.File download(int fileId, int limit) {
        TdApi.File file = files.get(fileId);
        byte[] bytes = fileBytes.get(fileId);
        int size = limit == 0 ? bytes.length : Math.min(limit, bytes.length);
        java.io.File local = new java.io.File(filesDirectory, fileId + "_" + file.remote.id);
        try {
            Files.write(local.toPath(), Arrays.copyOf(bytes, size));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.local = new TdApi.LocalFile(local.getPath(), false, size == bytes.length, size);
        return file;
    }

    /**
     * Stores a message in the chat's history and sends no updates.
     */
    public static synchronized TdApi.Message addMessage(long chatId, int senderId, TdApi.MessageContent content, boolean isUnread) {
        TdApi.Message message = new TdApi.Message(++lastMessageId, new TdApi.MessageSenderUser(senderId), chatId,
                senderId == me.id, content);
        histories.get(chatId).add(message);
        TdApi.Chat chat = chats.get(chatId);
        chat.lastMessage = message;
        if (isUnread) {
            unread.put(message.id, chatId);
            chat.unreadCount++;
        }
        return message;
    }

    /**
     * A new message from another user: stored unread and sent to every client as updates.
     */
    public static synchronized TdApi.Message deliver(long chatId, int senderId, TdApi.MessageContent content) {
        return post(addMessage(chatId, senderId, content, true));
    }

    static synchronized TdApi.Object answer(TdApi.Function function) {
        switch (function.getConstructor()) {
            case TdApi.GetAuthorizationState.CONSTRUCTOR:
                return new TdApi.AuthorizationStateReady();
            case TdApi.GetMe.CONSTRUCTOR:
                return me;
            case TdApi.GetUser.CONSTRUCTOR:
                return found(users.get(((TdApi.GetUser) function).userId), "User");
            case TdApi.GetChats.CONSTRUCTOR:
                // The first page, as the app asks for it: the offsets name the top of the list.
                return new TdApi.Chats(chats.values().stream()
                        .sorted(Comparator.comparingLong((TdApi.Chat chat) -> chat.lastMessage == null ? 0 : chat.lastMessage.id).reversed())
                        .limit(((TdApi.GetChats) function).limit)
                        .mapToLong(chat -> chat.id).toArray());
            case TdApi.GetChat.CONSTRUCTOR:
                return found(copy(chats.get(((TdApi.GetChat) function).chatId)), "Chat");
            case TdApi.OpenChat.CONSTRUCTOR:
                return open(((TdApi.OpenChat) function).chatId, true);
            case TdApi.CloseChat.CONSTRUCTOR:
                return open(((TdApi.CloseChat) function).chatId, false);
            case TdApi.GetChatHistory.CONSTRUCTOR:
                return history((TdApi.GetChatHistory) function);
            case TdApi.SendMessage.CONSTRUCTOR:
                return send((TdApi.SendMessage) function);
            case TdApi.ViewMessages.CONSTRUCTOR:
                return view((TdApi.ViewMessages) function);
            case TdApi.GetRemoteFile.CONSTRUCTOR: {
                String remoteId = ((TdApi.GetRemoteFile) function).remoteFileId;
                return found(files.values().stream().filter(file -> file.remote.id.equals(remoteId)).findFirst().orElse(null), "File");
            }
            case TdApi.DownloadFile.CONSTRUCTOR: {
                TdApi.DownloadFile request = (TdApi.DownloadFile) function;
                return files.containsKey(request.fileId) ? download(request.fileId, request.limit) : error("File not found");
            }
            case TdApi.GetOption.CONSTRUCTOR:
                return options.getOrDefault(((TdApi.GetOption) function).name, new TdApi.OptionValueEmpty());
            case TdApi.GetPushReceiverId.CONSTRUCTOR:
                return push(((TdApi.GetPushReceiverId) function).payload);
            case TdApi.ProcessPushNotification.CONSTRUCTOR:
                return push(((TdApi.ProcessPushNotification) function).payload);
            case TdApi.GetCurrentState.CONSTRUCTOR:
                return new TdApi.Updates(users.values().stream().map(TdApi.UpdateUser::new).toArray(TdApi.Update[]::new));
            default:
                return error("Unsupported request " + function.getClass().getSimpleName());
        }
    }

    private static TdApi.Object open(long chatId, boolean isOpened) {
        if (!chats.containsKey(chatId)) {
            return error("Chat not found");
        }
        if (isOpened) {
            openedChats.add(chatId);
        } else {
            openedChats.remove(chatId);
        }
        return new TdApi.Ok();
    }

    /**
     * Up to limit messages older than fromMessageId (from the newest with 0), newest first.
     */
    private static TdApi.Object history(TdApi.GetChatHistory request) {
        List<TdApi.Message> messages = histories.get(request.chatId);
        if (messages == null) {
            return error("Chat not found");
        }
        List<TdApi.Message> page = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < request.limit; i--) {
            if (request.fromMessageId == 0 || messages.get(i).id < request.fromMessageId) {
                page.add(copy(messages.get(i)));
            }
        }
        return new TdApi.Messages(messages.size(), page.toArray(new TdApi.Message[0]));
    }

    private static TdApi.Object send(TdApi.SendMessage request) {
        if (!chats.containsKey(request.chatId)) {
            return error("Chat not found");
        }
        TdApi.InputMessageContent input = request.inputMessageContent;
        TdApi.MessageContent content;
        if (input instanceof TdApi.InputMessageText) {
            content = new TdApi.MessageText(((TdApi.InputMessageText) input).text);
        } else if (input instanceof TdApi.InputMessagePhoto) {
            TdApi.File photo = upload(((TdApi.InputMessagePhoto) input).photo);
            if (photo == null) {
                return error("File path is empty");
            }
            content = new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(photo)}),
                    ((TdApi.InputMessagePhoto) input).caption);
        } else if (input instanceof TdApi.InputMessageVoiceNote) {
            TdApi.File voice = upload(((TdApi.InputMessageVoiceNote) input).voiceNote);
            if (voice == null) {
                return error("File path is empty");
            }
            content = new TdApi.MessageVoiceNote(new TdApi.VoiceNote(((TdApi.InputMessageVoiceNote) input).duration, voice));
        } else {
            return error("Unsupported message content");
        }
        return post(addMessage(request.chatId, me.id, content, false));
    }

    /**
     * The local file that a message sends; null when its path is empty.
     */
    private static TdApi.File upload(TdApi.InputFile input) {
        String path = ((TdApi.InputFileLocal) input).path;
        if (path == null || path.isEmpty()) {
            return null;
        }
        int size = (int) new java.io.File(path).length();
        return new TdApi.File(++lastFileId, new TdApi.LocalFile(path, false, true, size), new TdApi.RemoteFile("", size));
    }

    private static TdApi.Object view(TdApi.ViewMessages request) {
        TdApi.Chat chat = chats.get(request.chatId);
        if (chat == null) {
            return error("Chat not found");
        }
        long lastRead = 0;
        for (long messageId : request.messageIds) {
            if (unread.remove(messageId, chat.id)) {
                chat.unreadCount--;
            }
            lastRead = Math.max(lastRead, messageId);
        }
        update(new TdApi.UpdateChatReadInbox(chat.id, lastRead, chat.unreadCount));
        return new TdApi.Ok();
    }

    /**
     * The app registers no device for pushes, so no payload can be read.
     */
    private static TdApi.Error push(String payload) {
        return error(payload == null || payload.isEmpty() ? "Push payload is empty" : "No device is registered for pushes");
    }

    private static TdApi.Message post(TdApi.Message message) {
        update(new TdApi.UpdateNewMessage(copy(message)));
        update(new TdApi.UpdateChatLastMessage(message.chatId, copy(message)));
        return copy(message);
    }

    private static void update(TdApi.Update update) {
        for (Client client : clients) {
            client.update(update);
        }
    }

    /**
     * Clients get copies of chats and messages, so what they change stays theirs.
     */
    private static TdApi.Message copy(TdApi.Message message) {
        return message == null ? null
                : new TdApi.Message(message.id, message.sender, message.chatId, message.isOutgoing, message.content);
    }

    private static TdApi.Chat copy(TdApi.Chat chat) {
        return chat == null ? null
                : new TdApi.Chat(chat.id, chat.type, chat.title, chat.photo, chat.permissions, copy(chat.lastMessage), chat.unreadCount);
    }

    private static TdApi.Object found(TdApi.Object object, String what) {
        return object != null ? object : error(what + " not found");
    }

    private static TdApi.Error error(String message) {
        return new TdApi.Error(400, message);
    }
}

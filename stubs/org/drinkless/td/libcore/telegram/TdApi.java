/*
 * Holds the TDLib request, answer and update classes that the app and the Server stub exchange,
 * many with fewer fields and constructors than TDLib defines. Unlike TDLib, classes with an
 * explicit constructor have no no-argument one. Object supplies getConstructor and toString for
 * every class by reflection over public fields, where TDLib implements getConstructor in each
 * class and toString natively. The CONSTRUCTOR numbers are this stub's own; code that switches on
 * them still matches, because it compares against these same fields.
 */
package org.drinkless.td.libcore.telegram;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Stand-in for TDLib's TdApi (TDLib is a native library that talks to Telegram's servers and no
 * registry here serves it). It holds only the classes, fields and constructors that this project
 * calls, in the shapes of TDLib 1.7; answers come from {@link Server}.
 */
public class TdApi {

    /**
     * Every object names its type by the number in its CONSTRUCTOR field.
     */
    public abstract static class Object {
        /**
         * Reads the static CONSTRUCTOR field by reflection, unlike TDLib, where getConstructor is
         * abstract and each class returns its own constant. A subclass here without that field
         * throws IllegalStateException at run time instead of failing to compile.
         */
        public int getConstructor() {
            try {
                return getClass().getField("CONSTRUCTOR").getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The type's name and each field's value, for example "Error {code = 400, message = ...}".
         */
        @Override
        public String toString() {
            // Unlike TDLib's native toString, this prints the simple class name and then each
            // public instance field on one line, so an Error reads Error { code = 400, message =
            // Chat not found, }. Wrapping the value in a one-element array and trimming the outer
            // brackets lets deepToString print array fields' contents and null.
            StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" {");
            for (Field field : getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    String value = Arrays.deepToString(new java.lang.Object[]{field.get(this)});
                    text.append(' ').append(field.getName()).append(" = ")
                            .append(value, 1, value.length() - 1).append(',');
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return text.append(" }").toString();
        }
    }

    public abstract static class Function extends Object {
    }

    public static class Error extends Object {
        public static final int CONSTRUCTOR = 1;
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class Ok extends Object {
        public static final int CONSTRUCTOR = 2;
    }

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateReady extends AuthorizationState {
        public static final int CONSTRUCTOR = 3;
    }

    /**
     * Only four fields and a four-argument constructor, fewer than TDLib's User, which also
     * carries username, phone number and status.
     */
    public static class User extends Object {
        public static final int CONSTRUCTOR = -824771497;
        public int id;
        public String firstName;
        public String lastName;
        public ProfilePhoto profilePhoto;

        public User(int id, String firstName, String lastName, ProfilePhoto profilePhoto) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.profilePhoto = profilePhoto;
        }
    }

    public static class ProfilePhoto extends Object {
        public static final int CONSTRUCTOR = 4;
        public File small;

        public ProfilePhoto(File small) {
            this.small = small;
        }
    }

    public static class File extends Object {
        public static final int CONSTRUCTOR = 5;
        public int id;
        public LocalFile local;
        public RemoteFile remote;

        public File(int id, LocalFile local, RemoteFile remote) {
            this.id = id;
            this.local = local;
            this.remote = remote;
        }
    }

    public static class LocalFile extends Object {
        public static final int CONSTRUCTOR = 6;
        public String path;
        public boolean isDownloadingActive;
        public boolean isDownloadingCompleted;
        public int downloadedSize;

        public LocalFile(String path, boolean isDownloadingActive, boolean isDownloadingCompleted, int downloadedSize) {
            this.path = path;
            this.isDownloadingActive = isDownloadingActive;
            this.isDownloadingCompleted = isDownloadingCompleted;
            this.downloadedSize = downloadedSize;
        }
    }

    public static class RemoteFile extends Object {
        public static final int CONSTRUCTOR = 7;
        public String id;
        public int uploadedSize;

        public RemoteFile(String id, int uploadedSize) {
            this.id = id;
            this.uploadedSize = uploadedSize;
        }
    }

    public abstract static class FileType extends Object {
    }

    public abstract static class ChatList extends Object {
    }

    public abstract static class ChatType extends Object {
    }

    public static class ChatTypePrivate extends ChatType {
        public static final int CONSTRUCTOR = 8;
    }

    public static class ChatTypeBasicGroup extends ChatType {
        public static final int CONSTRUCTOR = 9;
    }

    public static class ChatPhotoInfo extends Object {
        public static final int CONSTRUCTOR = 10;
        public File small;

        public ChatPhotoInfo(File small) {
            this.small = small;
        }
    }

    public static class ChatPermissions extends Object {
        public static final int CONSTRUCTOR = 11;
        public boolean canSendMessages;

        public ChatPermissions(boolean canSendMessages) {
            this.canSendMessages = canSendMessages;
        }
    }

    /**
     * Fewer fields than TDLib's Chat, which also carries read positions and more.
     */
    public static class Chat extends Object {
        public static final int CONSTRUCTOR = 12;
        public long id;
        public ChatType type;
        public String title;
        public ChatPhotoInfo photo;
        public ChatPermissions permissions;
        public Message lastMessage;
        public int unreadCount;

        public Chat(long id, ChatType type, String title, ChatPhotoInfo photo, ChatPermissions permissions, Message lastMessage, int unreadCount) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.photo = photo;
            this.permissions = permissions;
            this.lastMessage = lastMessage;
            this.unreadCount = unreadCount;
        }
    }

    public static class Chats extends Object {
        public static final int CONSTRUCTOR = 13;
        public long[] chatIds;

        public Chats(long[] chatIds) {
            this.chatIds = chatIds;
        }
    }

    public abstract static class MessageSender extends Object {
    }

    public static class MessageSenderUser extends MessageSender {
        public static final int CONSTRUCTOR = 14;
        public int userId;

        public MessageSenderUser(int userId) {
            this.userId = userId;
        }
    }

    public static class Message extends Object {
        public static final int CONSTRUCTOR = -1370136327;
        public long id;
        public MessageSender sender;
        public long chatId;
        public boolean isOutgoing;
        public MessageContent content;

        public Message(long id, MessageSender sender, long chatId, boolean isOutgoing, MessageContent content) {
            this.id = id;
            this.sender = sender;
            this.chatId = chatId;
            this.isOutgoing = isOutgoing;
            this.content = content;
        }
    }

    public static class Messages extends Object {
        public static final int CONSTRUCTOR = -16498159;
        public int totalCount;
        public Message[] messages;

        public Messages(int totalCount, Message[] messages) {
            this.totalCount = totalCount;
            this.messages = messages;
        }
    }

    public static class FormattedText extends Object {
        public static final int CONSTRUCTOR = 15;
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    public static class TextEntity extends Object {
        public static final int CONSTRUCTOR = 16;
    }

    public static class Photo extends Object {
        public static final int CONSTRUCTOR = 17;
        public PhotoSize[] sizes;

        public Photo(PhotoSize[] sizes) {
            this.sizes = sizes;
        }
    }

    public static class PhotoSize extends Object {
        public static final int CONSTRUCTOR = 18;
        public File photo;

        public PhotoSize(File photo) {
            this.photo = photo;
        }
    }

    public static class Sticker extends Object {
        public static final int CONSTRUCTOR = 19;
        public boolean isAnimated;
        public File sticker;

        public Sticker(boolean isAnimated, File sticker) {
            this.isAnimated = isAnimated;
            this.sticker = sticker;
        }
    }

    public static class VoiceNote extends Object {
        public static final int CONSTRUCTOR = 20;
        public int duration;
        public File voice;

        public VoiceNote(int duration, File voice) {
            this.duration = duration;
            this.voice = voice;
        }
    }

    public static class Audio extends Object {
        public static final int CONSTRUCTOR = 21;
        public File audio;

        public Audio(File audio) {
            this.audio = audio;
        }
    }

    public static class Video extends Object {
        public static final int CONSTRUCTOR = 22;
        public File video;

        public Video(File video) {
            this.video = video;
        }
    }

    public static class Animation extends Object {
        public static final int CONSTRUCTOR = 23;
        public File animation;

        public Animation(File animation) {
            this.animation = animation;
        }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public static final int CONSTRUCTOR = 24;
        public FormattedText text;

        public MessageText(FormattedText text) {
            this.text = text;
        }
    }

    public static class MessagePhoto extends MessageContent {
        public static final int CONSTRUCTOR = 25;
        public Photo photo;
        public FormattedText caption;

        public MessagePhoto(Photo photo, FormattedText caption) {
            this.photo = photo;
            this.caption = caption;
        }
    }

    public static class MessageSticker extends MessageContent {
        public static final int CONSTRUCTOR = 26;
        public Sticker sticker;

        public MessageSticker(Sticker sticker) {
            this.sticker = sticker;
        }
    }

    public static class MessageVoiceNote extends MessageContent {
        public static final int CONSTRUCTOR = 27;
        public VoiceNote voiceNote;

        public MessageVoiceNote(VoiceNote voiceNote) {
            this.voiceNote = voiceNote;
        }
    }

    public static class MessageAudio extends MessageContent {
        public static final int CONSTRUCTOR = 28;
        public Audio audio;

        public MessageAudio(Audio audio) {
            this.audio = audio;
        }
    }

    public static class MessageVideo extends MessageContent {
        public static final int CONSTRUCTOR = 29;
        public Video video;

        public MessageVideo(Video video) {
            this.video = video;
        }
    }

    public static class MessageAnimation extends MessageContent {
        public static final int CONSTRUCTOR = 30;
        public Animation animation;

        public MessageAnimation(Animation animation) {
            this.animation = animation;
        }
    }

    public static class MessageChatAddMembers extends MessageContent {
        public static final int CONSTRUCTOR = 31;
        public int[] memberUserIds;

        public MessageChatAddMembers(int[] memberUserIds) {
            this.memberUserIds = memberUserIds;
        }
    }

    /**
     * No fields, unlike TDLib, where a document message carries its document and caption.
     */
    public static class MessageDocument extends MessageContent {
        public static final int CONSTRUCTOR = 32;
    }

    /**
     * No fields, unlike TDLib, where a location message carries the location and its live period.
     */
    public static class MessageLocation extends MessageContent {
        public static final int CONSTRUCTOR = 33;
    }

    /**
     * No fields, unlike TDLib, where a call message carries its discard reason and duration.
     */
    public static class MessageCall extends MessageContent {
        public static final int CONSTRUCTOR = 34;
    }

    public static class MessageContactRegistered extends MessageContent {
        public static final int CONSTRUCTOR = -1502020353;
    }

    public abstract static class Update extends Object {
    }

    public static class UpdateNewMessage extends Update {
        public static final int CONSTRUCTOR = -563105266;
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }

    public static class UpdateChatLastMessage extends Update {
        public static final int CONSTRUCTOR = -923244537;
        public long chatId;
        public Message lastMessage;

        public UpdateChatLastMessage(long chatId, Message lastMessage) {
            this.chatId = chatId;
            this.lastMessage = lastMessage;
        }
    }

    public static class UpdateChatReadInbox extends Update {
        public static final int CONSTRUCTOR = -797952281;
        public long chatId;
        public long lastReadInboxMessageId;
        public int unreadCount;

        public UpdateChatReadInbox(long chatId, long lastReadInboxMessageId, int unreadCount) {
            this.chatId = chatId;
            this.lastReadInboxMessageId = lastReadInboxMessageId;
            this.unreadCount = unreadCount;
        }
    }

    public static class UpdateUser extends Update {
        public static final int CONSTRUCTOR = 1183394041;
        public User user;

        public UpdateUser(User user) {
            this.user = user;
        }
    }

    public static class Updates extends Object {
        public static final int CONSTRUCTOR = 475842347;
        public Update[] updates;

        public Updates(Update[] updates) {
            this.updates = updates;
        }
    }

    public abstract static class OptionValue extends Object {
    }

    public static class OptionValueEmpty extends OptionValue {
        public static final int CONSTRUCTOR = 35;
    }

    public static class OptionValueInteger extends OptionValue {
        public static final int CONSTRUCTOR = 36;
        public long value;

        public OptionValueInteger(long value) {
            this.value = value;
        }
    }

    public abstract static class InlineKeyboardButtonType extends Object {
    }

    public static class InlineKeyboardButtonTypeUrl extends InlineKeyboardButtonType {
        public static final int CONSTRUCTOR = 37;
    }

    public static class InlineKeyboardButton extends Object {
        public static final int CONSTRUCTOR = 38;
        public String text;
        public InlineKeyboardButtonType type;

        public InlineKeyboardButton(String text, InlineKeyboardButtonType type) {
            this.text = text;
            this.type = type;
        }
    }

    public abstract static class ReplyMarkup extends Object {
    }

    public static class ReplyMarkupInlineKeyboard extends ReplyMarkup {
        public static final int CONSTRUCTOR = 39;
        public InlineKeyboardButton[][] rows;

        public ReplyMarkupInlineKeyboard(InlineKeyboardButton[][] rows) {
            this.rows = rows;
        }
    }

    public abstract static class InputFile extends Object {
    }

    /**
     * Only the implicit no-argument constructor, unlike TDLib, which also offers
     * InputFileLocal(String path); callers here must set path on the field.
     */
    public static class InputFileLocal extends InputFile {
        public static final int CONSTRUCTOR = 40;
        public String path;
    }

    public static class InputThumbnail extends Object {
        public static final int CONSTRUCTOR = 41;
    }

    public static class MessageSendOptions extends Object {
        public static final int CONSTRUCTOR = 42;
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageText extends InputMessageContent {
        public static final int CONSTRUCTOR = 43;
        public FormattedText text;
        public boolean disableWebPagePreview;
        public boolean clearDraft;

        public InputMessageText(FormattedText text, boolean disableWebPagePreview, boolean clearDraft) {
            this.text = text;
            this.disableWebPagePreview = disableWebPagePreview;
            this.clearDraft = clearDraft;
        }
    }

    public static class InputMessagePhoto extends InputMessageContent {
        public static final int CONSTRUCTOR = 44;
        public InputFile photo;
        public InputThumbnail thumbnail;
        public int[] addedStickerFileIds;
        public int width;
        public int height;
        public FormattedText caption;
        public int ttl;

        public InputMessagePhoto(InputFile photo, InputThumbnail thumbnail, int[] addedStickerFileIds, int width, int height, FormattedText caption, int ttl) {
            this.photo = photo;
            this.thumbnail = thumbnail;
            this.addedStickerFileIds = addedStickerFileIds;
            this.width = width;
            this.height = height;
            this.caption = caption;
            this.ttl = ttl;
        }
    }

    public static class InputMessageVoiceNote extends InputMessageContent {
        public static final int CONSTRUCTOR = 45;
        public InputFile voiceNote;
        public int duration;
        public byte[] waveform;
        public FormattedText caption;

        public InputMessageVoiceNote(InputFile voiceNote, int duration, byte[] waveform, FormattedText caption) {
            this.voiceNote = voiceNote;
            this.duration = duration;
            this.waveform = waveform;
            this.caption = caption;
        }
    }

    public static class GetAuthorizationState extends Function {
        public static final int CONSTRUCTOR = 46;
    }

    public static class GetMe extends Function {
        public static final int CONSTRUCTOR = 47;
    }

    public static class GetUser extends Function {
        public static final int CONSTRUCTOR = 48;
        public int userId;

        public GetUser(int userId) {
            this.userId = userId;
        }
    }

    public static class GetChats extends Function {
        public static final int CONSTRUCTOR = 49;
        public ChatList chatList;
        public long offsetOrder;
        public long offsetChatId;
        public int limit;

        public GetChats(ChatList chatList, long offsetOrder, long offsetChatId, int limit) {
            this.chatList = chatList;
            this.offsetOrder = offsetOrder;
            this.offsetChatId = offsetChatId;
            this.limit = limit;
        }
    }

    public static class GetChat extends Function {
        public static final int CONSTRUCTOR = 50;
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class OpenChat extends Function {
        public static final int CONSTRUCTOR = 51;
        public long chatId;

        public OpenChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class CloseChat extends Function {
        public static final int CONSTRUCTOR = 52;
        public long chatId;

        public CloseChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class GetChatHistory extends Function {
        public static final int CONSTRUCTOR = 53;
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;

        public GetChatHistory(long chatId, long fromMessageId, int offset, int limit, boolean onlyLocal) {
            this.chatId = chatId;
            this.fromMessageId = fromMessageId;
            this.offset = offset;
            this.limit = limit;
            this.onlyLocal = onlyLocal;
        }
    }

    public static class SendMessage extends Function {
        public static final int CONSTRUCTOR = 54;
        public long chatId;
        public long messageThreadId;
        public long replyToMessageId;
        public MessageSendOptions options;
        public ReplyMarkup replyMarkup;
        public InputMessageContent inputMessageContent;

        public SendMessage(long chatId, long messageThreadId, long replyToMessageId, MessageSendOptions options, ReplyMarkup replyMarkup, InputMessageContent inputMessageContent) {
            this.chatId = chatId;
            this.messageThreadId = messageThreadId;
            this.replyToMessageId = replyToMessageId;
            this.options = options;
            this.replyMarkup = replyMarkup;
            this.inputMessageContent = inputMessageContent;
        }
    }

    public static class ViewMessages extends Function {
        public static final int CONSTRUCTOR = 55;
        public long chatId;
        public long messageThreadId;
        public long[] messageIds;
        public boolean forceRead;

        public ViewMessages(long chatId, long messageThreadId, long[] messageIds, boolean forceRead) {
            this.chatId = chatId;
            this.messageThreadId = messageThreadId;
            this.messageIds = messageIds;
            this.forceRead = forceRead;
        }
    }

    public static class GetRemoteFile extends Function {
        public static final int CONSTRUCTOR = 56;
        public String remoteFileId;
        public FileType fileType;

        public GetRemoteFile(String remoteFileId, FileType fileType) {
            this.remoteFileId = remoteFileId;
            this.fileType = fileType;
        }
    }

    public static class DownloadFile extends Function {
        public static final int CONSTRUCTOR = 57;
        public int fileId;
        public int priority;
        public int offset;
        public int limit;
        public boolean synchronous;

        public DownloadFile(int fileId, int priority, int offset, int limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static class GetOption extends Function {
        public static final int CONSTRUCTOR = 58;
        public String name;

        public GetOption(String name) {
            this.name = name;
        }
    }

    public static class GetPushReceiverId extends Function {
        public static final int CONSTRUCTOR = 59;
        public String payload;

        public GetPushReceiverId(String payload) {
            this.payload = payload;
        }
    }

    public static class ProcessPushNotification extends Function {
        public static final int CONSTRUCTOR = 60;
        public String payload;

        public ProcessPushNotification(String payload) {
            this.payload = payload;
        }
    }

    public static class GetCurrentState extends Function {
        public static final int CONSTRUCTOR = 61;
    }
}

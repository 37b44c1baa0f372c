/*
 * Shows one Telegram chat through the TDLib client. It pages the chat history into a reversed
 * RecyclerView and sends text, picked photos and recorded voice notes. onCreate opens the chat,
 * registers this activity as the update handler and wires the listeners. Reaching the top of the
 * list, or a load callback from the adapter, calls loadMoreMessages; the TdApi.Messages reply
 * comes back through onResult and, on the UI thread, updates the paging state and then appends to
 * the shared messages list. The adapter reports downloaded media through iLoadFileUpdater so a
 * full-screen image or video can be shown, and Back hides these before leaving; onDestroy closes
 * the chat opened in onCreate.
 */
package net.ralsadex.telegramwatch.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.ralsadex.telegramwatch.R;
import net.ralsadex.telegramwatch.adapters.ChatAdapter;
import net.ralsadex.telegramwatch.base.App;
import net.ralsadex.telegramwatch.models.Message;
import net.ralsadex.telegramwatch.utils.LastMessageRegistry;
import net.ralsadex.telegramwatch.utils.MyClient;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Gets TDLib replies and updates through onResult. It is passed to App.updateHandler and is also
 * the result handler of most requests it sends itself.
 */
public class ChatActivity extends AppCompatActivity implements MyClient.Callback {


    /**
     * When true, onCreate hides the input field and all three buttons, and the adapter is told the
     * chat is a channel.
     */
    boolean isChannel;
    private VideoView videoFromChat;
    /**
     * Callbacks handed to the adapter in onCreate, which maps them to reloadChat,
     * reloadChatElement, setImage and setVideo on this activity.
     */
    public interface iLoadFileUpdater {
        void updateAfterLoad();
        void updateElementAfterLoad(int pos);
        void setImage(File file);
        void setVideo(File file);
    }

    /**
     * Chat id from the launching intent. Every request here uses it, and new-message updates are
     * filtered by it.
     */
    long id;

    /**
     * Default page size. When unreadCount is larger, a page asks for unreadCount + 5 instead, so
     * 20 unread messages give a page of 25.
     */
    private static final int LOAD_MESSAGES_COUNT = 15;

    /**
     * Kept newest first: new messages are inserted at index 0 and history pages are appended, so
     * older messages go to the end. The adapter gets this same list object, so changes here must
     * be followed by a notify call.
     */
    ArrayList<Message> messages = new ArrayList<>();


    ChatAdapter chatAdapter;
    /**
     * Starts from the intent and drives the page size, the initial scroll position and
     * ViewMessages. It is set to zero once the user scrolls to the newest end.
     */
    int unreadCount;
    RecyclerView recyclerViewChat;
    /**
     * Still null when the adapter is built; it is filled from the GetMe reply and then pushed to
     * the adapter.
     */
    TdApi.User user;

    RecyclerView.LayoutManager layoutManager;

    iLoadFileUpdater loadFileUpdater;

    /**
     * Paging state. messagesLoadedCount grows by each page's size, and loadingMore blocks a second
     * request while one is pending.
     */
    private int messagesLoadedCount = 0;
    /**
     * Becomes true when a page comes back empty. From then on, neither scrolling nor reloadChat
     * asks for more.
     */
    private boolean allMessagesLoaded;
    /**
     * Id of the oldest loaded message, used as the start of the next page. At 0, TDLib starts from
     * the newest message.
     */
    private long fromMsgId = 0;
    private boolean loadingMore;


    ImageView btnSend;
    private ImageView btnAttachFile;
    TextView textToSend;
    private ImageView btnMicr;
    private ImageView imageFromChat;
    /**
     * Output file of the current voice note. Each recording gets a new path named by the current
     * time in milliseconds.
     */
    private File fileAudioRecord;
    private String pathFileAudioRecord;

    /**
     * Request code of the image chooser, matched in onActivityResult.
     */
    public static final int PICK_IMAGE = 1001;
    /**
     * Each confirmed pick adds one URI. The send button uses only index 0 and clears the list once
     * a path is resolved.
     */
    public ArrayList<Uri> uriFromGallery = new ArrayList<>();

    private TextView countOfFiles;
    /**
     * While recording this holds the start time; after stopping it holds the elapsed milliseconds.
     */
    private long durationOfVoiceNote = 0;
    private MediaRecorder voiceNoteRecorder;
    /**
     * Makes btnMicr a toggle: one tap starts recording, the next tap stops and sends.
     */
    private boolean isRecording = false;
    /**
     * The shared chat list from App, edited in place by the update cases of onResult.
     */
    private ArrayList<TdApi.Chat> chatList;

    /*---------------------------------------------------------------------------------------------------------------------------------------
                                    CREATE
     --------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Intent intent = getIntent();
        id = intent.getLongExtra("CHAT_ID", 192);
        unreadCount = intent.getIntExtra("UNREAD_COUNT", 0);

        // A missing extra gives false, so the full input row is shown.
        isChannel = intent.getBooleanExtra("CONSTRUCTOR", false);


        btnSend = findViewById(R.id.btnSend);
        btnAttachFile = findViewById(R.id.btnAttach);
        btnMicr = findViewById(R.id.btnMicr);
        countOfFiles = findViewById(R.id.countFiles);
        textToSend = findViewById(R.id.editText);
        // A channel is read-only here, so nothing can be typed, sent, attached or recorded.
        if(isChannel) {
            textToSend.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);
            btnAttachFile.setVisibility(View.GONE);
            btnMicr.setVisibility(View.GONE);
        }
        imageFromChat = findViewById(R.id.imageFormChat);
        videoFromChat = findViewById(R.id.videoFromChat);

        // Assigned before this activity becomes the update handler, since several update cases in
        // onResult iterate this list.
        chatList = App.chatsList.getChatList();
        App.updateHandler(this);
        // Paired with CloseChat in onDestroy; the reply goes to onResult.
        App.client.send(new TdApi.OpenChat(id), this::onResult);



        recyclerViewChat = findViewById(R.id.recyclerview_chat);
        // reverseLayout is true, so position 0, the newest message, is drawn at the bottom and
        // older messages stack upward.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,true);

        recyclerViewChat.setLayoutManager(layoutManager);

        // user is still null at this point; the GetMe reply later passes it in through updateUser.
        chatAdapter = new ChatAdapter(messages,user,getApplicationContext(),isChannel,new iLoadFileUpdater() {
            @Override
            public void updateAfterLoad() {
                reloadChat();
            }

            @Override
            public void updateElementAfterLoad(int pos) {
                reloadChatElement(pos);
            }

            @Override
            public void setImage(File file) {
                ChatActivity.this.setImage(file);
            }

            @Override
            public void setVideo(File file) {
                ChatActivity.this.setVideo(file);
            }
        });
        chatAdapter.setUnreadMessage(unreadCount);
        recyclerViewChat.setAdapter(chatAdapter);




        recyclerViewChat.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With the reversed layout, being unable to scroll up means the oldest loaded
                // message is visible. An older page is then fetched unless one is pending or the
                // history is exhausted.
                if (!recyclerView.canScrollVertically(-1)) {
                    Log.e("!!!", "loadingMore " + loadingMore + " allMessagesLoaded " + allMessagesLoaded);
                    if (loadingMore || allMessagesLoaded) {
                        return;
                    }
                    loadMoreMessages();
                }

                // Being unable to scroll down means the newest messages are in view. The unread
                // marker is cleared and the first wereUnread positions are redrawn; with 3 unread,
                // positions 0, 1 and 2 change.
                if (unreadCount > 0 && !recyclerView.canScrollVertically(1)) {
                    int wereUnread = unreadCount;
                    unreadCount = 0;
                    chatAdapter.setUnreadMessage(unreadCount);
                    for (int i = 0; i < wereUnread; i++) {
                        chatAdapter.notifyItemChanged(i);
                    }
                }
            }

        });


        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = textToSend.getText().toString();


                // Three URL buttons. The same row array is used for all three rows of the inline
                // keyboard attached to the message.
                TdApi.InlineKeyboardButton[] buttonRow = {
                        new TdApi.InlineKeyboardButton(
                                "https://telegram.org?1",
                                new TdApi.InlineKeyboardButtonTypeUrl()),
                        new TdApi.InlineKeyboardButton(
                                "https://telegram.org?2",
                                new TdApi.InlineKeyboardButtonTypeUrl()),
                        new TdApi.InlineKeyboardButton(
                                "https://telegram.org?3",
                                new TdApi.InlineKeyboardButtonTypeUrl())};
                TdApi.ReplyMarkup replyMarkup = new TdApi.ReplyMarkupInlineKeyboard(new TdApi.InlineKeyboardButton[][]{
                        buttonRow,
                        buttonRow,
                        buttonRow
                });
                TdApi.InputMessageContent inputMessageContent =  new TdApi.InputMessageText(new TdApi.FormattedText(message, null), false, true);
                // With no picked image, text is sent, and the field is cleared right away without
                // waiting for the reply. The reply calls reloadChat, which fetches the next older
                // page only if none is pending.
                if (uriFromGallery.isEmpty()) {
                    App.client.send(new TdApi.SendMessage(id, 0,0, null, replyMarkup, inputMessageContent), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.Object object) {
                            reloadChat();
                        }
                    });
                    textToSend.setText("");
                }
                // Only the first picked image is sent, and it goes out with a fixed caption. Once
                // its path is known the picks are cleared, so the next send is text again.
                if (!uriFromGallery.isEmpty()) {
                    TdApi.InputFileLocal inputFileLocal = new TdApi.InputFileLocal();
                    // This is null when read permission is missing, because getRealPathFromURI
                    // asks for it and returns null. The picks are then kept, so a later tap tries
                    // again.
                    inputFileLocal.path = getRealPathFromURI(getApplicationContext(), uriFromGallery.get(0));
                    TdApi.InputMessageContent inputMessageContents = new TdApi.InputMessagePhoto(inputFileLocal, null, new int[1], 0, 0, new TdApi.FormattedText("caption text", null), 0);
                    App.client.send(new TdApi.SendMessage(id, 0, 0, null, replyMarkup, inputMessageContents), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.Object object) {
                            object.toString();
                        }
                    });
                    if (inputFileLocal.path != null) {
                        uriFromGallery.clear();
                        countOfFiles.setText("");
                    }
                }
            }
        });
        btnMicr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    // The file goes in the public Documents directory, named by the current time,
                    // with no extension.
                    pathFileAudioRecord = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + System.currentTimeMillis();
                    voiceNoteRecorder = new MediaRecorder();
                    voiceNoteRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    fileAudioRecord = new File(pathFileAudioRecord);
                    voiceNoteRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    voiceNoteRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    voiceNoteRecorder.setAudioChannels(1);
                    voiceNoteRecorder.setAudioEncodingBitRate(128000);
                    voiceNoteRecorder.setAudioSamplingRate(48000);
                    voiceNoteRecorder.setOutputFile(fileAudioRecord.getPath());
                    // Without write permission, the request is shown and this recorder is released
                    // unused. isRecording stays false, so the next tap builds a new recorder.
                    if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                        voiceNoteRecorder.release();
                    } else {
                        try {
                            // If prepare fails, the recorder is released and isRecording stays
                            // false, so the button is still in its start state.
                            voiceNoteRecorder.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            voiceNoteRecorder.release();
                            return;
                        }
                        voiceNoteRecorder.start();
                        // Keeps the start time so the stop branch can compute the length.
                        durationOfVoiceNote = System.currentTimeMillis();
                        isRecording = true;
                    }
                } else {
                    // Elapsed time: a start at 10000 and a tap at 13500 give 3500 ms.
                    durationOfVoiceNote = System.currentTimeMillis() - durationOfVoiceNote;
                    // The recorder is stopped, reset and released; a new one is built for each
                    // recording.
                    voiceNoteRecorder.stop();
                    voiceNoteRecorder.reset();
                    voiceNoteRecorder.release();
                    isRecording = false;

                    TdApi.InputFileLocal inputFileLocal = new TdApi.InputFileLocal();
                    inputFileLocal.path = pathFileAudioRecord;
                    Log.e("!!!", "!!! " + inputFileLocal.path);
                    TdApi.InlineKeyboardButton[] buttonRow = {
                            new TdApi.InlineKeyboardButton(
                                    "https://telegram.org?1",
                                    new TdApi.InlineKeyboardButtonTypeUrl()),
                            new TdApi.InlineKeyboardButton(
                                    "https://telegram.org?2",
                                    new TdApi.InlineKeyboardButtonTypeUrl()),
                            new TdApi.InlineKeyboardButton(
                                    "https://telegram.org?3",
                                    new TdApi.InlineKeyboardButtonTypeUrl())};
                    TdApi.ReplyMarkup replyMarkup = new TdApi.ReplyMarkupInlineKeyboard(new TdApi.InlineKeyboardButton[][]{
                            buttonRow,
                            buttonRow,
                            buttonRow
                    });
                    // The cast applies before the division, and the duration is whole seconds:
                    // 3500 ms becomes 3500 / 1000 = 3.
                    TdApi.InputMessageContent inputMessageContents = new TdApi.InputMessageVoiceNote(inputFileLocal, (int) durationOfVoiceNote / 1000, null, new TdApi.FormattedText("caption text", null));
                    App.client.send(new TdApi.SendMessage(id, 0, 0, null, replyMarkup, inputMessageContents), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.Object object) {
                            fileAudioRecord.deleteOnExit();
                        }
                    });
                }
            }
        });
        // Opens a chooser for images. The choice comes back in onActivityResult under PICK_IMAGE.
        btnAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);

            }
        });

        // Both replies go to onResult. The GetMe user fills the adapter's user and triggers a page
        // load, while the state reply is only logged.
        App.client.send(new TdApi.GetMe(), this, null);
        App.client.send(new TdApi.GetCurrentState(), this, null);

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the chat opened in onCreate.
        App.client.send(new TdApi.CloseChat(id), this::onResult);
    }


    /**
     * Sets loadingMore before sending, so scroll events during the request do nothing.
     * onMessagesLoaded clears it when the reply arrives.
     */
    private void loadMoreMessages() {
        loadingMore = true;
        LastMessageRegistry.getInstance().getLastMessageId(id);
        Log.e("!!!", "LoadMore " + "fromId " + fromMsgId + ", messagesLoadedCount" + messagesLoadedCount + ", LOAD_MESSAGES_COUNT " + LOAD_MESSAGES_COUNT);

        // The page size grows with the unread count: 40 unread ask for 45 messages, and 3 unread
        // ask for 15.
        TdApi.GetChatHistory getChatHistory = new TdApi.GetChatHistory(id, fromMsgId, 0, unreadCount > LOAD_MESSAGES_COUNT ? unreadCount + 5 : LOAD_MESSAGES_COUNT, false);

        App.client.send(getChatHistory, this);
    }


    /**
     * Updates the paging state from a reply. An empty page ends paging; otherwise the next page
     * starts from the last, oldest, message of this one.
     */
    private void onMessagesLoaded(TdApi.Messages object) {
        TdApi.Message[] tdMessagesList = object.messages;
        if (tdMessagesList.length == 0) {
            allMessagesLoaded = true;
        }

        messagesLoadedCount += tdMessagesList.length;
        if (tdMessagesList.length > 0) {
            fromMsgId = tdMessagesList[tdMessagesList.length - 1].id;
        }
        loadingMore = false;

    }

    /**
     * Handles both request replies and pushed updates. Work that touches views or the messages
     * list is posted with runOnUiThread.
     */
    @Override
    public void onResult(TdApi.Object object) {
        Log.e("!!!!", object.toString());
        switch (object.getConstructor()) {

            // Cases written as raw numbers, like this one, only log and do nothing else.
            case 1669252686:

                Log.e("!!!", "UpdateDeleteMessages");
                break;

            // Only messages of this chat are shown and marked as viewed. Any chat's new message
            // moves that chat to the front of the shared list. Exceptions in this case are logged
            // and dropped.
            case TdApi.UpdateNewMessage.CONSTRUCTOR:
                try {
                Log.e("!!!", "UpdateNewMessage");
                TdApi.UpdateNewMessage msg = (TdApi.UpdateNewMessage) object;
                if (msg != null) {
                    if (id == msg.message.chatId) {
                        addNewMessage(msg.message);
                        long[] unreadMsg = {msg.message.id};
                        App.client.send(new TdApi.ViewMessages(id, 0, unreadMsg, false), this);
                    }
                }
                // Removing the chat and inserting it at 0 moves it to the top with its new last
                // message. The loop stops at the first match.
                for (int i = 0; i < chatList.size(); i++) {
                    TdApi.Chat chat = chatList.get(i);
                    if (chat.id == msg.message.chatId) {

                        chatList.remove(chat);
                        chat.lastMessage = msg.message;
                        chatList.add(0, chat);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("!!!", "e - " + e.getMessage());
                }
                break;

            // Reply to GetChatHistory; on the UI thread, paging state is updated before the
            // messages are appended.
            case TdApi.Messages.CONSTRUCTOR:
                Log.e("!!!", "TdApi.Messages.");
                TdApi.Messages m = (TdApi.Messages) object;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMessagesLoaded(m);
                        addNewMessages(m);
                    }
                });
                break;

            case TdApi.Message.CONSTRUCTOR:
                Log.e("!!!", "TdApi.Message");
                break;

            case -1999850882:
                Log.e("!!!", "NotificationTypeNewPushMessage");
                break;

            case 1885935159:
                Log.e("!!!", "NotificationTypeNewMessage");
                break;

            // The GetMe reply. The user is stored and passed to the adapter, then reloadChat
            // fetches the next older page unless one is pending or the history is exhausted.
            case TdApi.User.CONSTRUCTOR:
                Log.e("!!!", "TdApi.User");
                TdApi.User u = (TdApi.User) object;
                if (u != null) {
                    Log.e("!!!", " _User - " + u.id + " | " + u.firstName);
                    user = u;
                    chatAdapter.updateUser(u);
                    reloadChat();
                }
                else {
                    Log.e("!!!", " _User - null");
                }
                break;

            case TdApi.Updates.CONSTRUCTOR:
                Log.e("!!!", "TdApi.Updates.");
                break;

            // Replaces the last message of the matching chat in place, without changing its
            // position.
            case TdApi.UpdateChatLastMessage.CONSTRUCTOR:
                Log.e("!!!", "UpdateChatLastMessage");
                for (int i = 0; i < chatList.size(); i++) {
                    TdApi.Chat chat = chatList.get(i);
                    if (chat.id == ((TdApi.UpdateChatLastMessage) object).chatId) {
                        chat.lastMessage = ((TdApi.UpdateChatLastMessage) object).lastMessage;
                        break;
                    }
                }
                break;
            // Copies the new unread count to the matching chat; lastMessage is checked for null
            // first because it can be missing.
            case TdApi.UpdateChatReadInbox.CONSTRUCTOR:
                for (int i = 0; i < chatList.size(); i++) {
                    TdApi.Chat chat = chatList.get(i);
                    if (chat.id == ((TdApi.UpdateChatReadInbox) object).chatId) {
                        chat.unreadCount = ((TdApi.UpdateChatReadInbox) object).unreadCount;
                        if(chat.lastMessage != null)
                            chat.lastMessage.id = ((TdApi.UpdateChatReadInbox) object).lastReadInboxMessageId;
                        break;
                    }
                }
                break;
            case TdApi.UpdateUser.CONSTRUCTOR:
                Log.e("!!!", " _User - ???");
                break;
            default:
                break;
        }
    }

    /**
     * Appends a page at the older end. A page shorter than requested makes reloadChat ask for
     * another: 15 requested and 10 returned trigger one more request. This repeats until an empty
     * page sets allMessagesLoaded.
     */
    void addNewMessages(TdApi.Messages m) {

        for(int i = 0 ;i < m.messages.length; i++) {
            Message tmp = new Message();
            tmp.msg = m.messages[i];
            messages.add(tmp);
        }
        int messageCount = this.unreadCount > LOAD_MESSAGES_COUNT ? unreadCount + 5 : LOAD_MESSAGES_COUNT;
        if(m.messages.length < messageCount && !allMessagesLoaded)
            reloadChat();
        // Marks the newest unreadCount loaded messages as viewed, or all loaded ones if fewer are
        // loaded.
        if(this.unreadCount > 0) {
            int max = Math.min(messages.size(), this.unreadCount);
            long[] unreadMsg = new long[max];
            for(int i = 0; i < max; i++) {
                unreadMsg[i] = messages.get(i).msg.id;
            }
            App.client.send(new TdApi.ViewMessages(id, 0, unreadMsg, false), this);
        }
        // Adapter changes and scrolling must happen on the UI thread. onResult already calls this
        // method there, so the block runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (chatAdapter)
                {
                    chatAdapter.notifyDataSetChanged();
                }
                chatAdapter.refresh();
                // With more than 2 unread, the view jumps to the oldest unread message, so 5
                // unread show position 4. Otherwise it shows the newest message at position 0.
                if (unreadCount > 2)
                    layoutManager.scrollToPosition(unreadCount - 1);
                else
                    layoutManager.scrollToPosition(0);
            }
        });

    }
    /**
     * Wraps one new message and inserts it at index 0 on the UI thread, so the list and the
     * adapter change together. Only outgoing messages scroll the view to the bottom; incoming ones
     * leave the user's position alone.
     */
    void addNewMessage(TdApi.Message m) {
        Message tmp = new Message();
        tmp.msg = m;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.add(0, tmp);
                synchronized (chatAdapter)
                {
                    chatAdapter.notifyDataSetChanged();
                }
                chatAdapter.refresh();
                if (m.isOutgoing)
                    layoutManager.scrollToPosition(0);
            }
        });
    }

    /**
     * Fetches the next page from fromMsgId; it does not restart from the newest message. As on a
     * scroll, nothing is asked while a page is pending or once all are loaded; the check runs on
     * the UI thread, where the paging state changes.
     */
    void reloadChat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!loadingMore && !allMessagesLoaded) {
                    loadMoreMessages();
                }
            }
        });
    }
    /**
     * Redraws the whole list on the UI thread.
     */
    void reloadChatElement(int pos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (chatAdapter)
                {
                    chatAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Back closes an open image first, then an open video, stopping its playback. Only when
     * neither is shown does it leave the screen.
     */
    @Override
    public void onBackPressed() {

        if (imageFromChat.getVisibility() == View.VISIBLE) {
            imageFromChat.setVisibility(View.GONE);
        } else if (videoFromChat.getVisibility() == View.VISIBLE) {
            videoFromChat.setVisibility(View.GONE);
            videoFromChat.stopPlayback();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the full-screen image view and lets Picasso load the file into it; Back hides the view
     * again.
     */
    void setImage(File file) {
        imageFromChat.setVisibility(View.VISIBLE);
        Picasso.get()
                .load(file)
                .into(imageFromChat);
    }

    /**
     * Builds a new MediaController for each video and anchors it to the view. Playback starts only
     * in onPrepared, once the file is ready.
     */
    void setVideo(File file) {
        videoFromChat.setVisibility(View.VISIBLE);
        MediaController mediaController = new MediaController(this);

        mediaController.setAnchorView(videoFromChat);

        videoFromChat.requestFocus();
        videoFromChat.setMediaController(mediaController);

        videoFromChat.setVideoURI(Uri.fromFile(file));
        videoFromChat.pause();

        videoFromChat.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoFromChat.start();
            }
        });
        videoFromChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Each confirmed pick adds one URI, and the label shows the total, for example "2 photo".
     * Cancelled picks and other request codes change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            Uri uri = data.getData();
            uriFromGallery.add(uri);
            countOfFiles.setText(uriFromGallery.size() + " photo");
        }
    }

    /**
     * Takes a document URI whose id has the form "type:id", or a MediaStore URI that ends in the
     * id. For example, "image:42" is looked up in MediaStore as _ID 42. It returns null after
     * asking for read permission when that permission is missing, and "" when no row matches.
     */
    public String getRealPathFromURI (Context context, Uri contentUri) {
        String res = "";
        // The id is what follows the last ':', or the whole document id or last segment.
        String wholeID = DocumentsContract.isDocumentUri(context, contentUri) ? DocumentsContract.getDocumentId(contentUri) : contentUri.getLastPathSegment();
        // With no ':' at all, lastIndexOf gives -1, so the substring starts at 0 and keeps the
        // whole id; "42" stays "42".
        String id = wholeID.substring(wholeID.lastIndexOf(':') + 1);
        String[] column = {MediaStore.Images.Media.DATA};
        String sel = MediaStore.Images.Media._ID + "=?";

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
            return null;
        }

        // Looks up the DATA column, which holds the file path, for the row whose _ID matches. Only
        // the first row is read.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null); int columnIndex = cursor.getColumnIndex(column[0]);
        if (cursor.moveToFirst()) {
            res = cursor.getString(columnIndex); }
        cursor.close();
        return res;
    }


    /**
     * 1002 is the read-storage request from getRealPathFromURI and 1003 the write-storage request
     * from the record button; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request gives no results, which counts as denied.
        if (requestCode == 1002) {
            int permission = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

        } else if (requestCode == 1003) {
            int permission = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

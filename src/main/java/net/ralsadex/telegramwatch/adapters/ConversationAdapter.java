/*
 * Binds a list of TDLib chats to RecyclerView rows built from R.layout.chat_item, each showing a
 * title, a one-line preview of the last message, a group marker, an unread badge and an avatar.
 * onCreateViewHolder inflates a row and the holder looks up its views once. onBindViewHolder then
 * fills them from chatList at the given position. A row click reports that chat's id, unread count
 * and whether sending is blocked to the IClickChatListener. The adapter keeps the caller's list
 * reference, so changes to it show only after the caller notifies the adapter.
 */
package net.ralsadex.telegramwatch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.ralsadex.telegramwatch.R;
import net.ralsadex.telegramwatch.activities.MainChatActivity;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    /**
     * The list passed in by the caller, read on every bind and on every count.
     */
    ArrayList<TdApi.Chat> chatList;
    Context context;
    /**
     * Receives row clicks; the click handler calls it without a null check, so it must be set.
     */
    IClickChatListener clickChatListener;
    Client client;

    public ConversationAdapter(ArrayList<TdApi.Chat> chatList, Context context, Client client, IClickChatListener clickChatListener) {
        this.chatList = chatList;
        this.context = context;
        this.client = client;
        this.clickChatListener = clickChatListener;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        TdApi.Chat chat = chatList.get(position);

        // An empty title is shown as "Deleted account".
        holder.userName.setText(chat.title.equals("") ? "Deleted account" : chat.title);

        // With no last message the preview text is empty.
        if (chat.lastMessage != null) {
            // Picks the preview by the TDLib constructor id of the last message's content; kinds
            // with no case fall to "Other".
            switch (chat.lastMessage.content.getConstructor()) {
                case TdApi.MessageChatAddMembers.CONSTRUCTOR: {
                    int[] usersId =
                            ((TdApi.MessageChatAddMembers) chat.lastMessage.content).memberUserIds;

                    // Only the last id in memberUserIds is named, so a message adding three users
                    // shows the third; the array must hold at least one id.
                    int userId = usersId[usersId.length - 1];

                    // The name comes from the user map in MainChatActivity; a user not yet in it
                    // gets a generic line instead.
                    if (MainChatActivity.chatUsers.containsKey(userId)) {

                        // First and last name are joined with a space even when lastName is empty,
                        // giving for example "Ann ".
                        String name = MainChatActivity.chatUsers.get(userId).firstName + " " +
                                MainChatActivity.chatUsers.get(userId).lastName;

                        holder.message.setText(name + " were added in chat");
                    } else {
                        holder.message.setText("New member were added");
                    }
                    break;
                }
                case TdApi.MessageText.CONSTRUCTOR: {
                    String msg = ((TdApi.MessageText) chat.lastMessage.content).text.text;
                    holder.message.setText(msg);
                    break;
                }
                case TdApi.MessagePhoto.CONSTRUCTOR: {
                    holder.message.setText("Image");
                    break;
                }
                case TdApi.MessageContactRegistered.CONSTRUCTOR: {
                    holder.message.setText("A contact has registered with Telegram.");
                    break;
                }
                case TdApi.MessageDocument.CONSTRUCTOR: {
                    holder.message.setText("Document");
                    break;
                }
                case TdApi.MessageVideo.CONSTRUCTOR: {
                    holder.message.setText("Video");
                    break;
                }
                case TdApi.MessageAnimation.CONSTRUCTOR: {
                    holder.message.setText("GIF");
                    break;
                }
                case TdApi.MessageSticker.CONSTRUCTOR: {
                    holder.message.setText("Sticker");
                    break;
                }
                case TdApi.MessageLocation.CONSTRUCTOR: {
                    holder.message.setText("Location");
                    break;
                }
                case TdApi.MessageAudio.CONSTRUCTOR: {
                    holder.message.setText("Audio");
                    break;
                }
                case TdApi.MessageCall.CONSTRUCTOR: {
                    holder.message.setText("Call");
                    break;
                }
                default:
                    holder.message.setText("Other");
            }
        } else {
            holder.message.setText("");
        }

        // Only private chats hide the group icon.
        if (chat.type instanceof TdApi.ChatTypePrivate) {
            holder.imageGroup.setVisibility(View.GONE);
        } else {
            holder.imageGroup.setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the badge's space in the row, unlike the GONE used for the group icon,
        // so an unread count of 0 hides the badge without shifting the layout.
        holder.countUnreadMessageBg.setVisibility(
                chat.unreadCount > 0 ? View.VISIBLE : View.INVISIBLE);

        // If the small photo has no local path yet (empty string), the placeholder face shows.
        if (chat.photo != null) {
            String file = chat.photo.small.local.path;
            if (!file.equals("")) {
                File imgFile = new File(file);
                // The path is non-empty here, so Picasso loads the downloaded file; a missing or
                // unreadable file falls back to the face icon.
                setAvatar(imgFile, holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_round_face);
            }
        } else {
            holder.avatar.setImageResource(R.drawable.ic_round_face);
        }

        // The listener captures the position at bind time and reads chatList at that index when
        // clicked; canSendMessages is negated so that true means the user cannot write.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickChatListener.onClickChat(chatList.get(position).id,
                        chatList.get(position).unreadCount,
                        !chatList.get(position).permissions.canSendMessages);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Loads asynchronously through the shared Picasso instance, showing ic_round_face if loading
     * fails.
     */
    private void setAvatar(File file, ImageView imageView) {
        Picasso.get().load(file).error(R.drawable.ic_round_face).into(imageView);
    }

    /**
     * Caches the row's views so that binding does not search the layout again.
     */
    class ConversationViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout parentLayout;
        ImageView avatar;
        ImageView imageGroup;
        TextView userName;
        TextView message;
        ImageView countUnreadMessageBg;

        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root of chat_item must be a RelativeLayout, or this cast throws.
            parentLayout = (RelativeLayout) itemView;
            avatar = itemView.findViewById(R.id.avatar);
            imageGroup = itemView.findViewById(R.id.group_image);
            countUnreadMessageBg = itemView.findViewById(R.id.unread_message);
            userName = itemView.findViewById(R.id.user_name);
            message = itemView.findViewById(R.id.text_message);
        }
    }

    /**
     * unableToWrite is true when the chat's permissions deny sending messages.
     */
    public interface IClickChatListener {

        void onClickChat(long chatId, int unreadMessageCount, boolean unableToWrite);
    }
}

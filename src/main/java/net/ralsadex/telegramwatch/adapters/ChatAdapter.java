/*
 * Binds a list of chat messages to bubble rows in a RecyclerView, showing text, stickers, photos,
 * voice notes, audio, videos and animations, plus sender name, avatar and read ticks. Each bind
 * first resets every view the holder may have shown before, then fills the sender header and picks
 * one content branch by the TDLib content type. When a media file has no local path yet, the
 * adapter asks TDLib for it with GetRemoteFile followed by DownloadFile. It then stores the
 * resulting path on the Message wrapper and calls
 * loadFileUpdater.updateElementAfterLoad(position), so the row is bound again and takes the branch
 * for a present file. Shared state is the caller's message list, the user whose id marks outgoing
 * bubbles, and the unread count that picks the tick icon.
 */
package net.ralsadex.telegramwatch.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.ralsadex.telegramwatch.R;
import net.ralsadex.telegramwatch.activities.ChatActivity;
import net.ralsadex.telegramwatch.base.App;
import net.ralsadex.telegramwatch.models.Message;
import net.ralsadex.telegramwatch.utils.Servicer;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

import top.oply.opuslib.OpusTool;

/**
 * Rows are data-driven only: no view type is used, so every row inflates the same layout and the
 * bind step shows or hides parts of it.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    /**
     * Indexes by adapter position; getItemCount reports its size, so any change to the list must
     * be followed by refresh() before the next layout pass.
     */
    private ArrayList<Message> messageList;
    /**
     * Its id is compared with each message's user sender to choose the outgoing bubble style and
     * side. It must be non-null whenever a message sent by a user is bound.
     */
    TdApi.User user;
    Context context;
    /**
     * Receives row-rebind requests after each async load, and the image or video file to open when
     * the user taps a photo or video.
     */
    ChatActivity.iLoadFileUpdater loadFileUpdater;
    boolean isChannel;
    /**
     * Rows whose adapter position is below this count get the single-check icon; zero gives every
     * row the double-check icon.
     */
    private int unreadMessage = 0;



    /**
     * The list is kept by reference, so the caller's later changes show up after refresh().
     * isChannel is fixed for the adapter's lifetime.
     */
    public ChatAdapter(ArrayList<Message> messageList, TdApi.User u, Context context, boolean isChannel, ChatActivity.iLoadFileUpdater loadFileUpdater) {
        this.user = u;
        this.context = context;
        this.loadFileUpdater = loadFileUpdater;
        this.messageList = messageList;
        this.isChannel = isChannel;
    }


    /**
     * Only swaps the reference; rows already on screen keep their bubble side until they are bound
     * again, for example after refresh().
     */
    public void updateUser(TdApi.User u) {
        this.user = u;
    }


    @Override
    public ChatAdapter.ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ChatAdapter.ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemview_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChatAdapter.ChatViewHolder holder, final int position) {
        final Message itemMessage = messageList.get(position);
        final TdApi.Message item = itemMessage.msg;
        // Holders are recycled, so every view a previous message may have shown is hidden and its
        // listener removed here. Without this, a photo or play button from an earlier row could
        // appear on a text row.
        holder.img.setImageBitmap(null);
        holder.img.setVisibility(View.GONE);
        holder.img.setOnClickListener(null);
        holder.imageFrame.setVisibility(View.GONE);
        holder.playVideo.setVisibility(View.GONE);
        holder.playVideo.setOnClickListener(null);
        holder.loading.setVisibility(View.GONE);
        holder.animSticker.setVisibility(View.GONE);
        // Avatar and name are never shown again in a channel, which holds because isChannel never
        // changes after construction.
        if(isChannel) {
            holder.avatar.setVisibility(View.GONE);
            holder.username.setVisibility(View.GONE);
        }
        // Placeholder avatar; it is replaced below by Glide only when the message already carries
        // an avatar path.
        holder.avatar.setImageResource(R.drawable.ic_round_face);
        Log.e("???", " itemMessage " + itemMessage.UserName + " "+this);
        // Cleared before the content branch so that a content type which sets no text, such as a
        // sticker, shows no leftover text.
        holder.message.setText("");
        holder.username.setText("");

        // Load sender name and avatar once if they are still missing
        if (itemMessage.UserName == null || itemMessage.UserName.isEmpty() || itemMessage.pathToAvatar == null || itemMessage.pathToAvatar.isEmpty()) {
            // The flag is cleared before the request is sent, so rebinding the same message while
            // GetUser is still pending does not send a second request. Messages whose sender is
            // not a user never enter this branch and keep the placeholder header.
            if (item.sender instanceof TdApi.MessageSenderUser && itemMessage.isNeedLoadAvatar) {
                itemMessage.isNeedLoadAvatar = false;
                App.client.send(new TdApi.GetUser(((TdApi.MessageSenderUser) item.sender).userId), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object instanceof TdApi.User) {
                            TdApi.User user = (TdApi.User) object;
                            String name = user.firstName;
                            // Joins first and last name with one space; an empty last name leaves
                            // a trailing space, e.g. "Ann" and "" give "Ann ".
                            name += " " + user.lastName;

                            itemMessage.UserName = name;
                            // Uses the position captured when this bind started, so the name shows
                            // once that index is bound again.
                            loadFileUpdater.updateElementAfterLoad(position);
                            if (itemMessage.pathToAvatar == null || itemMessage.pathToAvatar.isEmpty()) {
                                if (user.profilePhoto != null) {

                                    // A small profile photo that TDLib already holds on disk is
                                    // used directly, and the download is skipped.
                                    if(user.profilePhoto.small.local.path != null && !user.profilePhoto.small.local.path.isEmpty() && new File(user.profilePhoto.small.local.path).exists()){
                                        File imgFile = new File(user.profilePhoto.small.local.path);
                                        itemMessage.pathToAvatar = imgFile.getAbsolutePath();
                                        loadFileUpdater.updateElementAfterLoad(position);
                                    }
                                    else
                                    {
                                        // The remote id is first turned into a TDLib file object,
                                        // whose id is what DownloadFile needs. Errors from this
                                        // request reach the empty exception handler and leave the
                                        // placeholder avatar.
                                        App.client.send(new TdApi.GetRemoteFile(user.profilePhoto.small.remote.id, null), new Client.ResultHandler() {
                                            @Override
                                            public void onResult(TdApi.Object object) {
                                                if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                                                    TdApi.File f = (TdApi.File) object;
                                                    // Arguments follow TDLib's DownloadFile order: file
                                                    // id, priority 10, offset 0, a byte limit of 10000,
                                                    // and synchronous true, so the result arrives only
                                                    // once that download call ends.
                                                    App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 10000, true), new Client.ResultHandler() {
                                                        @Override
                                                        public void onResult(TdApi.Object object) {
                                                            // If the download answers with something other than
                                                            // a file, such as an error, the path known from the
                                                            // earlier GetRemoteFile result is stored instead,
                                                            // and it may be empty.
                                                            String path = object instanceof TdApi.File ? ((TdApi.File) object).local.path : f.local.path;
                                                            itemMessage.updatePathToAvatar(path);
                                                            loadFileUpdater.updateElementAfterLoad(position);
                                                        }
                                                    });
                                                }
                                            }
                                        }, new Client.ExceptionHandler() {
                                            @Override
                                            public void onException(Throwable e) {

                                            }
                                        });
                                    }

                                }
                            }

                        }
                    }
                }, null);
            }
        }
        // The name set here comes either from an earlier bind or from the GetUser callback above,
        // which triggers a rebind once it fills UserName.
        if (holder.username != null) {
            if(itemMessage.UserName != null && !itemMessage.UserName.isEmpty())
            {
                holder.username.setText(itemMessage.UserName);
            }
            else {
                Log.e("???", itemMessage.UserName + "   ____   " + itemMessage.msg.content.toString());
            }
        }

        // Glide loads the avatar straight from the local file path into the round avatar view.
        if (itemMessage.pathToAvatar != null) {
            Glide.with(context).load(itemMessage.pathToAvatar).into(holder.avatar);
        }
        // Exactly one content branch runs per bind; each one turns on only the views its content
        // type needs.
        if (item.content instanceof TdApi.MessageText) {
            try {
                // A missing text object is caught, so the bubble keeps the empty text set during
                // the reset.
                holder.message.setText(((TdApi.MessageText) item.content).text.text);
            } catch (NullPointerException e) {
                e.printStackTrace();

            }
        } else if (item.content instanceof TdApi.MessageSticker) {
            TdApi.MessageSticker stickerMsg = (TdApi.MessageSticker) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
            // Either TDLib's own local path or a path saved by an earlier download in this adapter
            // counts as present. pathToImg is read without a null check, so the Message must hold
            // a non-null string, empty when unknown.
            if ((stickerMsg.sticker.sticker.local.path != null && !stickerMsg.sticker.sticker.local.path.isEmpty()) || !itemMessage.pathToImg.isEmpty()) {
                if(stickerMsg.sticker.isAnimated) {
                    // TDLib's local path wins when it is non-empty; otherwise the path saved on
                    // the Message is used.
                    File imgFile = new File(stickerMsg.sticker.sticker.local.path.isEmpty() ? itemMessage.pathToImg : stickerMsg.sticker.sticker.local.path);
                    // The whole file is read into one buffer sized by the file length.
                    int size = (int) imgFile.length();
                    byte[] bytes = new byte[size];
                    String json = "";
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        // The resulting string goes to Lottie as JSON. If reading fails, json stays
                        // "", which the empty check below treats as no animation.
                        json = Servicer.decompress(bytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(json != null && !json.isEmpty()) {
                        holder.animSticker.setVisibility(View.VISIBLE);
                        // Lottie's second argument is a cache key; passing the JSON text itself
                        // means stickers with identical data share one cached composition.
                        holder.animSticker.setAnimationFromJson(json,json);
                        // The animated view replaces the static image view, which the branch made
                        // visible just above.
                        holder.img.setVisibility(View.GONE);
                    }
                    else {
                        // With no usable JSON, the animation view stays hidden from the reset and
                        // any running animation is stopped.
                        holder.animSticker.cancelAnimation();
                    }
                }
                else {
                    File imgFile = new File(stickerMsg.sticker.sticker.local.path.isEmpty() ? itemMessage.pathToImg : stickerMsg.sticker.sticker.local.path);
                    if (imgFile.exists()) {
                        // Static stickers are drawn by Picasso from the local file; a missing file
                        // leaves the image view empty.
                        Picasso.get().load(imgFile).into(holder.img);
                    }
                }
            } else {
                // Once this download finishes, updatePathToImg and the rebind send the row through
                // the local-file branch above.
                App.client.send(new TdApi.GetRemoteFile(stickerMsg.sticker.sticker.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 10000, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToImg(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }

        } else if (item.content instanceof TdApi.MessagePhoto) {
            TdApi.MessagePhoto photoMsg = (TdApi.MessagePhoto) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
            // Photo captions reuse the message text view, so a photo with a caption shows both the
            // image and the text.
            if(!photoMsg.caption.text.isEmpty())
                holder.message.setText(photoMsg.caption.text);
            // Only the first entry of the photo's size list is used, so that array must hold at
            // least one size.
            if ((photoMsg.photo.sizes[0].photo.local.path != null && !photoMsg.photo.sizes[0].photo.local.path.isEmpty())|| !itemMessage.pathToImg.isEmpty()) {

                File imgFile = new File(photoMsg.photo.sizes[0].photo.local.path.isEmpty() ? itemMessage.pathToImg : photoMsg.photo.sizes[0].photo.local.path);
                if (imgFile.exists()) {
                    // The bitmap is decoded on the calling thread during bind, at the image's full
                    // stored size.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    holder.img.setImageBitmap(myBitmap);
                    holder.img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap hands the same file that was decoded to the activity's image
                            // callback.
                            loadFileUpdater.setImage(imgFile);
                        }
                    });
                }


            } else {
                App.client.send(new TdApi.GetRemoteFile(photoMsg.photo.sizes[0].photo.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 10000, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToImg(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }

        }
        else if (item.content instanceof TdApi.MessageVoiceNote) {
            TdApi.MessageVoiceNote voiceMsg = (TdApi.MessageVoiceNote) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            // Voice notes reuse the play icon that videos use as their tap target, with no preview
            // image.
            holder.playVideo.setVisibility(View.VISIBLE);
            if ((voiceMsg.voiceNote.voice.local.path != null && !voiceMsg.voiceNote.voice.local.path.isEmpty())|| !itemMessage.pathToFile.isEmpty()) {
                holder.playVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap builds a new player, so tapping again while audio plays starts
                        // a second, independent playback.
                        MediaPlayer mp= new MediaPlayer();
                        // Released once playback ends or fails.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        try {
                            // Resolved at tap time, so a path saved on the Message after binding
                            // is still used.
                            String path = voiceMsg.voiceNote.voice.local.path.isEmpty() ? itemMessage.pathToFile : voiceMsg.voiceNote.voice.local.path;
                            // On API level 24 and below, a path ending in 'a' is replaced by the
                            // WAV file that decodeOpusFile writes beside it.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                // nougat and below
                                path = decodeOpusFile(path);
                            }
                            // The voice path is passed as a Uri built from the plain file path,
                            // while the audio branch below passes the path string directly.
                            mp.setDataSource(context.getApplicationContext(), Uri.parse(path));
                            mp.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mp.start();
                    }
                });
            }
            else {
                // When neither path exists, the voice file is fetched and the row is rebound so
                // the play listener gets attached.
                App.client.send(new TdApi.GetRemoteFile(voiceMsg.voiceNote.voice.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 10000, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToFile(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }

        }
        else if (item.content instanceof TdApi.MessageAudio) {
            TdApi.MessageAudio audioMsg = (TdApi.MessageAudio) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
            if ((audioMsg.audio.audio.local.path != null && !audioMsg.audio.audio.local.path.isEmpty())|| !itemMessage.pathToFile.isEmpty()) {
                // Audio rows show a play icon in the image view instead of a preview, and the icon
                // itself is the tap target.
                holder.img.setImageResource(R.drawable.ic_baseline_play_circle_outline_24);
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MediaPlayer mp= new MediaPlayer();
                        // Released once playback ends or fails.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        try {
                            String path = audioMsg.audio.audio.local.path.isEmpty() ? itemMessage.pathToFile: audioMsg.audio.audio.local.path;
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                // nougat and below
                                path = decodeOpusFile(path);
                            }
                            // Unlike the voice branch, the path string is passed directly to the
                            // player.
                            mp.setDataSource(path);
                            mp.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mp.start();
                    }
                });
            }
            else {
                // Same fetch-then-rebind path as the voice note, storing the result in pathToFile.
                App.client.send(new TdApi.GetRemoteFile(audioMsg.audio.audio.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 10000, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToFile(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }

        }
        else if (item.content instanceof TdApi.MessageVideo) {
            TdApi.MessageVideo messageVideo = (TdApi.MessageVideo) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            // The progress bar stays visible until the file counts as fully present below.
            holder.loading.setVisibility(View.VISIBLE);
            if ((messageVideo.video.video.local.path != null && !messageVideo.video.video.local.path.isEmpty()) || !itemMessage.pathToFile.isEmpty()) {
                File imgFile = new File(messageVideo.video.video.local.path.isEmpty() ? itemMessage.pathToFile : messageVideo.video.video.local.path);
                if (imgFile.exists()) {
                    // A video counts as ready only when TDLib marks the download complete and the
                    // downloaded size equals the remote uploaded size. Otherwise the spinner stays
                    // and the else branch may resume the download.
                    if (messageVideo.video.video.local.isDownloadingCompleted && messageVideo.video.video.remote.uploadedSize == messageVideo.video.video.local.downloadedSize) {
                        holder.loading.setVisibility(View.GONE);
                        holder.img.setVisibility(View.VISIBLE);
                        // Glide draws a frame of the local video file as the preview image under
                        // the play icon.
                        Glide.with(context).load(imgFile).into(holder.img);
                        holder.playVideo.setVisibility(View.VISIBLE);
                        holder.playVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Existence is checked again at tap time, because the file can
                                // disappear between bind and tap.
                                if(imgFile.exists())
                                    loadFileUpdater.setVideo(imgFile);
                            }
                        });
                    } else {
                        boolean isDownloadingActive = messageVideo.video.video.local.isDownloadingActive;
                        // A part left by an earlier download is fetched in full, and the row is
                        // rebound with the file that TDLib returns.
                        if (!isDownloadingActive && !messageVideo.video.video.local.isDownloadingCompleted) {
                            // Limit 0 asks TDLib for the whole file from offset 0, and synchronous
                            // true makes the reply arrive only when the download is done.
                            App.client.send(new TdApi.DownloadFile(messageVideo.video.video.id, 10, 0, 0, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    if (object instanceof TdApi.File) {
                                        // The returned file object replaces the one inside the
                                        // message content, so the next bind reads its completed
                                        // flags and shows the preview.
                                        messageVideo.video.video = (TdApi.File) object;
                                        loadFileUpdater.updateElementAfterLoad(position);
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                App.client.send(new TdApi.GetRemoteFile(messageVideo.video.video.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            // Unlike photos and stickers, videos and animations are requested with
                            // limit 0, the whole file.
                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 0, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToFile(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }
        }
        else if (item.content instanceof TdApi.MessageAnimation) {
            TdApi.MessageAnimation animation = (TdApi.MessageAnimation) item.content;
            holder.imageFrame.setVisibility(View.VISIBLE);
            holder.loading.setVisibility(View.VISIBLE);
            if((animation.animation.animation.local.path != null && !animation.animation.animation.local.path.isEmpty()) || !itemMessage.pathToFile.isEmpty()) {
                // Completion alone decides readiness here; there is no size comparison as in the
                // video branch.
                if (animation.animation.animation.local.isDownloadingCompleted) {
                    holder.loading.setVisibility(View.GONE);
                    File animationFile = new File(animation.animation.animation.local.path.isEmpty() ? itemMessage.pathToFile : animation.animation.animation.local.path);
                    if (animationFile.exists()) {
                        holder.img.setVisibility(View.VISIBLE);
                        Glide.with(context).load(animationFile).into(holder.img);
                    }
                } else if (!animation.animation.animation.local.isDownloadingActive) {
                    App.client.send(new TdApi.GetRemoteFile(animation.animation.animation.remote.id, null), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.Object object) {
                            if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                                TdApi.File f = (TdApi.File) object;

                                App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 0, true), new Client.ResultHandler() {
                                    @Override
                                    public void onResult(TdApi.Object object) {
                                        TdApi.File f = (TdApi.File) object;
                                        itemMessage.updatePathToFile(f.local.path);
                                        loadFileUpdater.updateElementAfterLoad(position);
                                    }
                                });
                            }
                        }
                    }, new Client.ExceptionHandler() {
                        @Override
                        public void onException(Throwable e) {

                        }
                    });
                }
            }
            else {
                // With no path known at all, the same download is started, and its result is saved
                // in pathToFile.
                App.client.send(new TdApi.GetRemoteFile(animation.animation.animation.remote.id, null), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.Object object) {
                        if (object.getConstructor() == TdApi.File.CONSTRUCTOR) {
                            TdApi.File f = (TdApi.File) object;

                            App.client.send(new TdApi.DownloadFile(f.id, 10, 0, 0, true), new Client.ResultHandler() {
                                @Override
                                public void onResult(TdApi.Object object) {
                                    TdApi.File f = (TdApi.File) object;
                                    itemMessage.updatePathToFile(f.local.path);
                                    loadFileUpdater.updateElementAfterLoad(position);
                                }
                            });
                        }
                    }
                }, new Client.ExceptionHandler() {
                    @Override
                    public void onException(Throwable e) {

                    }
                });
            }
        }

        else {
            // Any other content type renders as an empty bubble, with only the sender header and
            // tick.
            holder.message.setText("");
        }

        // Side and style are set only for user senders; a message from a chat sender skips this
        // block and keeps whatever background and constraints its view already had.
        if (item.sender instanceof TdApi.MessageSenderUser) {
            if (((TdApi.MessageSenderUser) item.sender).userId == user.id) {
                holder.messageBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_my_message));

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.messageBackground.getLayoutParams();
                // Unsetting the start constraint and tying the end to the parent pins the bubble
                // to the end edge; requestLayout applies the changed params.
                params.startToStart = ConstraintSet.UNSET;
                params.endToEnd = ConstraintSet.PARENT_ID;
                holder.messageBackground.requestLayout();
            } else {
                holder.messageBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_message));

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.messageBackground.getLayoutParams();
                // The mirror case pins the bubble to the start edge for messages from anyone else.
                params.startToStart = ConstraintSet.PARENT_ID;
                params.endToEnd = ConstraintSet.UNSET;
                holder.messageBackground.requestLayout();
            }
        }

        // Example: with unreadMessage 3, rows 0 to 2 get the single-check icon and rows 3 onward
        // get the double-check icon. The holder's adapter position is used here rather than the
        // bind argument.
        if(unreadMessage > 0 && holder.getAdapterPosition() < unreadMessage) {
            holder.isRead.setImageResource(R.drawable.ic_baseline_done_24);
        }
        else {
            holder.isRead.setImageResource(R.drawable.ic_baseline_done_all_24);
        }

    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Rebinds every row; needed after the shared list changes, because the adapter holds the
     * caller's list rather than a copy.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Changes no views by itself; the new count shows only after the affected rows are bound
     * again, for example through refresh().
     */
    public void setUnreadMessage(int unreadMessage) {
        this.unreadMessage = unreadMessage;
    }

    /**
     * Looks each child view up once per inflated row, so binding reuses the references instead of
     * searching the tree every time.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layout;
        TextView message;
        TextView username;
        ImageView img;
        ImageView avatar;
        ImageView isRead;
        ConstraintLayout messageBackground;
        FrameLayout imageFrame;
        ImageView playVideo;
        ProgressBar loading;
        VideoView animation;
        LottieAnimationView animSticker;

        public ChatViewHolder(View v) {
            super(v);
            // The root of itemview_chat must be a ConstraintLayout, or this cast throws.
            layout = (ConstraintLayout) v;
            messageBackground = layout.findViewById(R.id.messageBackground);
            // The message text view is found under the id name.
            message = layout.findViewById(R.id.name);
            username = layout.findViewById(R.id.username);
            img = layout.findViewById(R.id.img);
            avatar = layout.findViewById(R.id.avatar);
            isRead = layout.findViewById(R.id.unread_message);
            imageFrame = layout.findViewById(R.id.imgFrame);
            playVideo = layout.findViewById(R.id.imgPlay);
            loading = layout.findViewById(R.id.progressDownloadVideo);
            animation = layout.findViewById(R.id.gif);
            animSticker = layout.findViewById(R.id.animation_sticker);
        }
    }



    // Decodes a file whose name ends in 'a' (e.g. .oga) to a .wav next to it
    private String decodeOpusFile(String path) {

        String newPath = path;
        // Only a path whose last character is 'a' is converted; any other path is returned
        // unchanged. The path must have at least three characters: an empty path fails at charAt,
        // and a shorter one fails at substring.
        if(path.charAt(path.length()-1) == 'a') {
            OpusTool opusTool = new OpusTool();
            // Replaces the last three characters with "wav", e.g. "/x/voice.oga" becomes
            // "/x/voice." plus "wav", giving "/x/voice.wav" in the same folder.
            newPath = newPath.substring(0,path.length()-3) + "wav";
            // The caller plays newPath right after this returns, so the WAV must exist by then.
            opusTool.decode(path, newPath, null);
        }
        return newPath;
    }
}

/*
 * Shows one conversation's messages in a ListView. A message sent by the signed-in user, whose id
 * is read from preferences, gets the right-hand bubble layout, and any other message gets the
 * left-hand one. getView inflates or reuses a row through a ViewHolder, shows only the widgets
 * that suit the numeric message type, loads avatars with Glide and attaches click handlers that
 * open a viewer, the contacts insert screen, a map or downloadFile. Binding an unread incoming
 * message also writes its read flag to the Firebase messages node. The calendar, date and
 * contactParts fields are shared by all rows and are overwritten on every bind or click.
 */
package com.ellera.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.activities.ImageViewerActivity;
import com.ellera.model.FireBaseDBInstanceModel;
import com.ellera.model.MessagesModel;
import com.ellera.model.UserData;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter to display the messages received from and sent to selected contact user in conversation ListView on chat screen
 */
public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Reassigned in getView to the message at the position being bound, so it always holds the
     * most recently rendered row.
     */
    MessagesModel messagesModel;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Points at the messages node named by Const.MessageDB. Its children are keyed by message id,
     * which lets getView update one message's status.
     */
    private DatabaseReference userMsgsDB;
    private FirebaseStorage firebaseStorage;
    private Context context;
    private List<MessagesModel> messageList;
    private UserData userData;
    /**
     * The type values double as ListView view-type indexes, so they must stay in the range 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_LEFT = 0;
    private static final int TYPE_RIGHT = 1;
    /**
     * Derived from the highest type, so with TYPE_RIGHT = 1 the ListView is told there are 2
     * layouts to recycle separately.
     */
    private static final int TYPES_COUNT = TYPE_RIGHT + 1;
    /**
     * Formats the day, month and year, followed by 24-hour hours and minutes, for the timestamp
     * under each bubble.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * calendar and date are scratch objects reused on every bind to turn the stored seconds into a
     * Date.
     */
    Calendar calendar = Calendar.getInstance();
    Date date = new Date();
    /**
     * Filled by splitting a contact message's text on "&", both during bind and in the click
     * handlers, so it holds whichever message was split last.
     */
    private String contactParts[];

    /**
     * Keeps the caller's list by reference, so the caller must call notifyDataSetChanged after
     * changing it. The database comes from the app's shared FireBaseDBInstanceModel, while storage
     * uses the default FirebaseStorage instance.
     */
    public ChatMessageAdapter(Context context, List<MessagesModel> items, UserData userData) {
        messageList = items;
        this.context = context;
        this.userData = userData;
        mFirebaseInstance = FireBaseDBInstanceModel.getInstance().getmFirebaseInstance();
        firebaseStorage = FirebaseStorage.getInstance();
        userMsgsDB = mFirebaseInstance.getReference(Const.MessageDB);
    }

    /**
     * Return 0 for receiver and return 1 for sender
     */
    @Override
    public int getItemViewType(int position) {
        // A message whose sender id equals the stored user id is outgoing and gets TYPE_RIGHT. A
        // null sender id would throw here.
        MessagesModel item = (MessagesModel) getItem(position);
        return item.getFromid().equals(PreferenceUtils.getInstance(context).get(Const.Pref_userId)) ? TYPE_RIGHT : TYPE_LEFT;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, so ids are not stable when messages are inserted
        // above.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessagesModel message = messageList.get(position);
        messagesModel = messageList.get(position);
        final ViewHolder holder;
        // When the ListView passes back a recycled row, that row was built for the same view type,
        // so its holder always matches the layout that this position needs.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == TYPE_RIGHT) {
                convertView = LayoutInflater.from(context).inflate(R.layout.oneonone_chat_bubble_right, parent, false);
                holder.message = (EmojiconTextView) convertView.findViewById(R.id.textViewMessage);
                holder.timestamp = (TextView) convertView.findViewById(R.id.textViewTime);
                holder.tvContactname = (TextView) convertView.findViewById(R.id.tvContactname);
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewImageMessage);
                holder.imageViewLocation = (ImageView) convertView.findViewById(R.id.imageViewLocation);
                holder.msgtick = (ImageView) convertView.findViewById(R.id.imageViewmessageTicks);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_chat_play);
                holder.profileImage = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.ContactLayout = (LinearLayout) convertView.findViewById(R.id.ContactLayout);
                holder.DocumentLayout = (LinearLayout) convertView.findViewById(R.id.DocumentLayout);
                holder.lldevider = (LinearLayout) convertView.findViewById(R.id.lldevider);
                holder.devider = (LinearLayout) convertView.findViewById(R.id.devider);
                holder.btnAddtoContact = (TextView) convertView.findViewById(R.id.btnAddtoContact);
                holder.btnDownload = (TextView) convertView.findViewById(R.id.btnDownload);
                // The right-hand (own) bubble never offers add-to-contact, so the button and its
                // divider are hidden once at inflate time and stay hidden through recycling.
                holder.btnAddtoContact.setVisibility(View.GONE);
                holder.lldevider.setVisibility(View.GONE);
                // Both layouts expose their clickable container under the same leftbubbleContainer
                // id, so rlMain is found the same way for either side.
                holder.rlMain = (LinearLayout) convertView.findViewById(R.id.leftbubbleContainer);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.oneonone_chat_bubble_left, parent, false);
                holder.message = (EmojiconTextView) convertView.findViewById(R.id.textViewMessage);
                holder.profileImage = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.timestamp = (TextView) convertView.findViewById(R.id.textViewTime);
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewImageMessage);
                holder.imageViewLocation = (ImageView) convertView.findViewById(R.id.imageViewLocation);
                holder.msgtick = (ImageView) convertView.findViewById(R.id.imageViewmessageTicks);
                holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_chat_play);
                holder.rlMain = (LinearLayout) convertView.findViewById(R.id.leftbubbleContainer);
                holder.ContactLayout = (LinearLayout) convertView.findViewById(R.id.ContactLayout);
                holder.DocumentLayout = (LinearLayout) convertView.findViewById(R.id.DocumentLayout);
                holder.lldevider = (LinearLayout) convertView.findViewById(R.id.lldevider);
                holder.devider = (LinearLayout) convertView.findViewById(R.id.devider);
                holder.tvContactname = (TextView) convertView.findViewById(R.id.tvContactname);
                holder.btnAddtoContact = (TextView) convertView.findViewById(R.id.btnAddtoContact);
                holder.btnDownload = (TextView) convertView.findViewById(R.id.btnDownload);

                // Received bubbles show the add-to-contact button and its divider, which stay
                // visible because this layout is only reused for other received rows.
                holder.btnAddtoContact.setVisibility(View.VISIBLE);
                holder.lldevider.setVisibility(View.VISIBLE);

            }
            // Storing the holder on the view lets a recycled row skip every findViewById call.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int msgType = message.getMessage_type();
        // The listener is set again on every bind so that it captures this row's message. Contact
        // text has the form name&number, so "Ann&555" gives name "Ann" and phone "555". Text
        // without "&" yields a single part, and reading index 1 then throws
        // ArrayIndexOutOfBoundsException.
        holder.btnAddtoContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactParts = message.getMessage_text().split("&");
                String displayName = contactParts[0];
                String phoneNumber = contactParts[1];
                // ACTION_INSERT with the Contacts content type opens the system new-contact
                // screen, prefilled with the name and phone extras.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                context.startActivity(intent);
            }
        });
        // The full message text is passed as the storage URL.
        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFile(message.getMessage_text());
            }
        });

        // Each branch sets the visibility of all six content widgets, because a recycled row keeps
        // the previous message's visibility. A type outside 1 to 6 changes none of them and shows
        // whatever the reused row last had.
        if (msgType == 2) {   //image chat
            holder.message.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.DocumentLayout.setVisibility(View.GONE);
            holder.imageViewLocation.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.ContactLayout.setVisibility(View.GONE);
            // For image messages the text field holds the image URL. Glide caches both the
            // original and the resized image on disk and falls back to the profile icon if loading
            // fails.
            Glide.with(context).load(message.getMessage_text())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                    .into(holder.image);
        } else if (msgType == 3) {    //video chat
            holder.message.setVisibility(View.GONE);
            holder.imageViewLocation.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.DocumentLayout.setVisibility(View.GONE);
            // A video shows a preview loaded from the message text in the image view, with the
            // play icon overlaid on top.
            holder.ivPlay.setVisibility(View.VISIBLE);
            holder.ivPlay.setImageResource(R.mipmap.ic_video);
            holder.ContactLayout.setVisibility(View.GONE);
            Glide.with(context).load(message.getMessage_text())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                    .into(holder.image);
        } else if (msgType == 1) {    //text chat
            holder.image.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.imageViewLocation.setVisibility(View.GONE);
            holder.message.setVisibility(View.VISIBLE);
            holder.DocumentLayout.setVisibility(View.GONE);
            holder.ContactLayout.setVisibility(View.GONE);
            holder.message.setText(message.getMessage_text());
        } else if (msgType == 4) {   //contact share
            holder.message.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.imageViewLocation.setVisibility(View.GONE);
            holder.ContactLayout.setVisibility(View.VISIBLE);
            holder.DocumentLayout.setVisibility(View.GONE);
            // The bubble shows only the name part of "name&number". The number is revealed in the
            // dialog opened from the click handler.
            contactParts = message.getMessage_text().split("&");
            holder.tvContactname.setText(contactParts[0]);
        } else if (msgType == 5) {   //location share
            holder.message.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            // Location bubbles show only the location icon, and the address text is used only when
            // the row is tapped.
            holder.imageViewLocation.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.DocumentLayout.setVisibility(View.GONE);
            holder.ContactLayout.setVisibility(View.GONE);
        } else if (msgType == 6) {   //Document share
            holder.message.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.imageViewLocation.setVisibility(View.GONE);
            holder.DocumentLayout.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.ContactLayout.setVisibility(View.GONE);
        }
        // The own profile picture from preferences is shown only for a message sent by this user
        // to the open contact. Every other case loads the contact's profile image.
        if (message.getFromid().equals(PreferenceUtils.getInstance(context).get(Const.Pref_userId)) &&
                message.getToid().equals(userData.getId())) {
            Glide.with(context).load(PreferenceUtils.getInstance(context).get(Const.Pref_userProfile))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                    .into(holder.profileImage);
        } else {
            Glide.with(context).load(userData.getProfileImg())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                    .into(holder.profileImage);
        }

        // Outgoing messages show a read tick once message_status is true and a sent tick before
        // that.
        if (message.getFromid().equals(PreferenceUtils.getInstance(context).get(Const.Pref_userId))) {
            if (message.isMessage_status())
                holder.msgtick.setImageResource(R.mipmap.ic_read_msg);
            else
                holder.msgtick.setImageResource(R.mipmap.ic_send_msg);

        } else {
            // Mark a received message as read
            if (!message.isMessage_status()) {
                // updateChildren changes only message_status and leaves the other fields of the
                // message alone. The local message object is not changed, so binding the row again
                // before the list refreshes writes the same update again.
                Map<String, Object> map = new HashMap<>();
                map.put("message_status", true);
                userMsgsDB.child(message.getId()).updateChildren(map);
            }
        }

        // message time is stored in seconds
        calendar.setTimeInMillis(message.getMessage_time() * 1000L);
        // The seconds value is multiplied by 1000L in long arithmetic, so 1700000000 s becomes
        // 1700000000000 ms without int overflow.
        date = new Date(calendar.getTimeInMillis());
        holder.timestamp.setText("" + sdf.format(date));
        // Taps are dispatched on message type. Text (1) and document (6) rows do nothing here,
        // because documents open through the download button instead.
        holder.rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getMessage_type() == 3) {            //video file
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getMessage_url()));
                    intent.setDataAndType(Uri.parse(message.getMessage_url()), "video/*");
                    context.startActivity(intent);
                } else if (message.getMessage_type() == 2) {     //image file
                    // Images open full screen in ImageViewerActivity, which receives the URL under
                    // "imgUrl" and the marker "img" under "type".
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra("imgUrl", message.getMessage_text());
                    intent.putExtra("type", "img");
                    context.startActivity(intent);
                } else if (message.getMessage_type() == 4) {     //Contact share
                    contactParts = message.getMessage_text().split("&");
                    final String displayName = contactParts[0];
                    final String phoneNumber = contactParts[1];

                    // Shows a dialog with the shared contact's name and number, whose button saves
                    // the contact and then closes the dialog.
                    AlertDialog.Builder contactDialog = new AlertDialog.Builder(context);
                    View contactView = LayoutInflater.from(context).inflate(R.layout.raw_show_contact, null, false);
                    TextView tvName = (TextView) contactView.findViewById(R.id.tvName);
                    TextView tvNumber = (TextView) contactView.findViewById(R.id.tvNumber);
                    TextView tvAddtocontact = (TextView) contactView.findViewById(R.id.btnAddtocontact);
                    tvName.setText(contactParts[0]);
                    tvNumber.setText(contactParts[1]);
                    contactDialog.setView(contactView);
                    final AlertDialog dialog = contactDialog.create();
                    // A transparent window background leaves only the inflated raw_show_contact
                    // layout visible around the content.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    tvAddtocontact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                } else if (message.getMessage_type() == 5) {       //location share
                    // The geo URI searches for the message text around 0,0. Uri.encode escapes the
                    // text, so for example a space becomes %20.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(message.getMessage_text()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // The intent is limited to one maps app package. If that app is missing,
                    // startActivity throws ActivityNotFoundException, which is not caught here.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    context.startActivity(mapIntent);
                }
            }
        });
        return convertView;
    }

    /**
     * Download file from firebase storage and open that file to local device
     */
    private void downloadFile(String url) {
        String[] urlParts;

        StorageReference storageRef = firebaseStorage.getReferenceFromUrl(url);
        urlParts = storageRef.toString().split("/");
        firebaseStorage = FirebaseStorage.getInstance();
        // The reference is rebuilt from the default bucket's root using those two segments. Any
        // deeper segments are dropped, and a path with fewer than two segments throws.
        storageRef = firebaseStorage.getReference().getRoot().child(urlParts[3] + "/" + urlParts[4]);

        File finalFileNameOnDevice = null;
        try {
            // The file is saved at the root of external storage under the last kept path segment,
            // for example "b" from the example above.
            File rootPath = new File(Environment.getExternalStorageDirectory() + File.separator);
            if (!rootPath.exists()) {
                rootPath.mkdir();
            }
            finalFileNameOnDevice = new File(rootPath, urlParts[4]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-cancelable dialog blocks the chat while the download runs.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Downloading");

        try {
            final File localFile = finalFileNameOnDevice;
            // The dialog is shown from the progress callback, so it appears only after the first
            // progress event arrives.
            storageRef.getFile(localFile).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.show();
                }
            }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.d("", "download:SUCCESS");
                    progressDialog.dismiss();
                    // FileProvider needs an authority that matches a provider declared in the
                    // manifest. Here that authority is the package name plus ".provider".
                    Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", localFile);
                    Intent objIntent = new Intent(Intent.ACTION_VIEW);
                    objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The read grant lets the receiving app open the content URI without storage
                    // permission.
                    objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    objIntent.setDataAndType(path, "application/*");
                    try {
                        context.startActivity(objIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // The failure and its cause are both logged, and the dialog is dismissed so
                    // the chat is no longer blocked.
                    Log.w("", "download:FAILURE", exception);
                    Log.w("", "download:FAILURE", exception.getCause());
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get extention from the file path or file URL
     */
    private String fileExt(String pathUrl) {
        String url;
        if (pathUrl.indexOf("?") > -1) {
            url = pathUrl.substring(0, pathUrl.indexOf("?"));
        } else {
            url = pathUrl;
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    /**
     * Caches the child views of either bubble layout. Fields that a layout lacks are left null by
     * findViewById.
     */
    private class ViewHolder {
        LinearLayout rlMain, ContactLayout, DocumentLayout, devider, lldevider;
        EmojiconTextView message;
        ImageView profileImage, image, msgtick, ivPlay, imageViewLocation;
        TextView timestamp, tvContactname, btnAddtoContact, btnDownload;
    }
}

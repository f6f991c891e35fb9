/*
 * Lists the users this account has chatted with in a RecyclerView. Each row is built from a string
 * map holding the last message, the user name, an unread count and a profile image URL. Tapping a
 * row hides its unread badge and passes the row position to the OnViewClicked callback.
 */
package com.ellera.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellera.R;
import com.ellera.interfaces.OnViewClicked;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter to display the user list ,with whom chat has been done.
 */
public class DashChatAdapter extends RecyclerView.Adapter<DashChatAdapter.ViewHolder> {

    /**
     * Each map must hold the keys lastMsg, userName, msgCount and userProfile. A missing key gives
     * null, and Glide then shows the error icon.
     */
    ArrayList<HashMap<String, String>> userMsgs;
    Activity activity;
    OnViewClicked viewClicked;

    public DashChatAdapter(Activity activity, ArrayList<HashMap<String, String>> userMsgs,
                           OnViewClicked viewClicked) {
        this.activity = activity;
        this.userMsgs = userMsgs;
        this.viewClicked = viewClicked;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_chat_row_view, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        HashMap<String, String> item = userMsgs.get(pos);
        holder.txtMsg.setText(item.get("lastMsg"));
        holder.txtUserName.setText(item.get("userName"));
        // The badge shows only when the count is present, not empty and not the exact string "0".
        // Because this is a string comparison, "3" and "00" are both shown.
        if (item.get("msgCount") != null && !item.get("msgCount").equals("")
                && !item.get("msgCount").equals("0")) {
            holder.txtMsgCount.setVisibility(View.VISIBLE);
            holder.txtMsgCount.setText(item.get("msgCount"));
        } else {
            holder.txtMsgCount.setVisibility(View.GONE);
        }
        // Avatars are cached on disk and fall back to the default profile icon when loading fails.
        Glide.with(activity).load(item.get("userProfile"))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                .into(holder.profile_image);
        // The badge is hidden on the row right away. The stored msgCount is not changed, so a
        // later rebind shows it again unless the caller updates the map.
        holder.llMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.txtMsgCount.setVisibility(View.GONE);
                // The position captured at bind time is passed on, and the caller uses it to find
                // the selected conversation in its own list.
                viewClicked.onViewClicked(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the caller's list, which is held by reference.
        return userMsgs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView profile_image;
        TextView txtUserName, txtMsgCount;
        EmojiconTextView txtMsg;
        LinearLayout llMainView;

        /**
         * Looks up the row's views once when the holder is created, so onBindViewHolder only
         * updates their content.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            txtMsgCount = (TextView) itemView.findViewById(R.id.txtMsgCount);
            txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
            txtMsg = (EmojiconTextView) itemView.findViewById(R.id.txtMsg);
            profile_image = (ImageView) itemView.findViewById(R.id.profile_image);
            llMainView = (LinearLayout) itemView.findViewById(R.id.llMainView);
        }
    }
}

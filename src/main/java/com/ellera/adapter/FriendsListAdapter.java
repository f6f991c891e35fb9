/*
 * Shows each user as a contact row without request buttons and opens a chat screen when a row is
 * tapped. It reuses the contact row layout and hides the request area on every bind. It passes the
 * tapped user's id and full name to ChatListScreen as intent extras.
 */
package com.ellera.adapter;

import android.app.Activity;
import android.content.Intent;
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
import com.ellera.activities.ChatListScreen;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.List;

public class FriendsListAdapter extends RecyclerView.Adapter<FriendsListAdapter.ViewHolder> {

    Activity activity;
    /**
     * This empty list is replaced by the constructor's argument, so the adapter shows the caller's
     * list object.
     */
    List<UserData> userDataList = new ArrayList<>();

    public FriendsListAdapter(Activity activity, List<UserData> userDataList) {
        this.activity = activity;
        this.userDataList = userDataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rar_list_contacts, viewGroup, false);
        return new FriendsListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final UserData model = userDataList.get(position);
        holder.txtName.setText(model.getFirstname() + " " + model.getLastname());
        holder.txtEmail.setText(model.getEmail());
        // The shared layout includes the invite and decline buttons. Hiding their container on
        // every bind keeps them off all rows, including recycled ones.
        holder.LLrequest.setVisibility(View.GONE);
        try {
            Glide.with(activity)
                    .load(model.getProfileImg())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .error(R.drawable.ic_user_profile))
                    .into(holder.imgProfile);

        } catch (Exception e) {
            // This catch handles exceptions thrown while setting up the Glide request. It shows
            // the same default icon that error() shows when a load fails.
            e.printStackTrace();
            holder.imgProfile.setImageResource(R.drawable.ic_user_profile);
        }

        // The listener is set on the whole row container, and it captures this bind's model, so a
        // recycled holder opens the chat for the user it currently shows.
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras use the keys "toID" and "name", and the chat screen must read them
                // under the same keys. The name is the first and last name joined by one space.
                activity.startActivity(new Intent(activity, ChatListScreen.class)
                        .putExtra("toID", model.getId())
                        .putExtra("name", model.getFirstname() + " " + model.getLastname()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return userDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llMain;
        ImageView imgProfile;
        TextView txtName, txtEmail, btnInvite, btn_decline;
        LinearLayout LLrequest;

        ViewHolder(View view) {
            super(view);
            imgProfile = view.findViewById(R.id.img_profile);
            txtName = view.findViewById(R.id.txt_user_name);
            txtEmail = view.findViewById(R.id.txt_user_email);
            btnInvite = view.findViewById(R.id.btn_invite);
            btn_decline = view.findViewById(R.id.btn_decline);
            LLrequest = view.findViewById(R.id.LLrequest);
            llMain = view.findViewById(R.id.llMain);
        }

    }
}

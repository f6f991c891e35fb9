/*
 * Shows device or synced contacts in a RecyclerView. Each row holds the contact's name, the string
 * form of its communications, a Glide-loaded photo and an Invite button whose click handler does
 * nothing.
 */
package com.ellera.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellera.R;
import com.ellera.model.ContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to set device contact list/synced contact list
 */

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
    /**
     * The initial empty list is replaced by the caller's list in the constructor and is kept by
     * reference.
     */
    List<ContactModel> userDataList = new ArrayList<>();
    Activity activity;

    public ContactAdapter(Activity activity, List<ContactModel> userDataList) {
        this.activity = activity;
        this.userDataList = userDataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rar_list_contacts, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContactModel userData = userDataList.get(position);
        holder.txtName.setText(userData.getDisplayName());
        // The second line shows whatever toString returns for the contact's communications object.
        holder.txtEmail.setText(userData.getCommunications().toString());
        // If the Glide request throws synchronously, the profile placeholder is set instead. Load
        // failures that happen later fall back to the same icon through error().
        try {
            Glide.with(activity).load(userData.getPhotoUri())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                    .into(holder.imgProfile);
        } catch (Exception e) {
            e.printStackTrace();
            holder.imgProfile.setImageResource(R.drawable.ic_user_profile);
        }
        holder.btnInvite.setText("Invite");
        // Each bind sets the Invite label and hides the decline button, so recycled rows look the
        // same. Tapping Invite currently has no effect.
        holder.btn_decline.setVisibility(View.GONE);
        holder.btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return userDataList.size();
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding never searches
     * the layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProfile;
        TextView txtName, txtEmail, btnInvite, btn_decline;

        ViewHolder(View view) {
            super(view);
            imgProfile = (ImageView) view.findViewById(R.id.img_profile);
            txtName = (TextView) view.findViewById(R.id.txt_user_name);
            txtEmail = (TextView) view.findViewById(R.id.txt_user_email);
            btnInvite = (TextView) view.findViewById(R.id.btn_invite);
            btn_decline = (TextView) view.findViewById(R.id.btn_decline);
        }
    }
}

/*
 * Binds each user in a list to a contact row and shows the friend request state between that user
 * and the signed-in user as button labels. For every row, onBindViewHolder scans the whole request
 * list for requests whose two ids are this user and the stored current user id, and the status of
 * the last match picks the invite label and whether the decline button shows. The click handlers
 * repeat the same scan to find a request id. They then pass the user's id, that request id, a
 * status string, the full name and the fcm id to the OnFriendRequestSend callback. The adapter
 * holds the caller's list objects, not copies.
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
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.interfaces.OnFriendRequestSend;
import com.ellera.model.FriendRequestModel;
import com.ellera.model.UserData;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.ViewHolder> {

    Activity activity;
    /**
     * These empty lists are replaced by the constructor's arguments, so the adapter reads the
     * caller's list objects directly and sees later changes to them.
     */
    List<UserData> userDataList = new ArrayList<>();
    List<FriendRequestModel> friendRequestModelList = new ArrayList<>();
    /**
     * Receives every button action; the adapter itself never changes friendRequestModelList after
     * a click.
     */
    OnFriendRequestSend requestSend;

    public FriendRequestAdapter(Activity activity, List<UserData> userDataList, List<FriendRequestModel> friendRequestModelList, OnFriendRequestSend requestSend) {
        this.activity = activity;
        this.userDataList = userDataList;
        this.friendRequestModelList = friendRequestModelList;
        this.requestSend = requestSend;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rar_list_contacts, viewGroup, false);
        return new FriendRequestAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserData userData = userDataList.get(position);
        holder.txtName.setText(userData.getFirstname() + " " + userData.getLastname());
        holder.txtEmail.setText(userData.getEmail());
        // Glide shows the error drawable when a load fails; this catch covers exceptions thrown
        // while setting up the request and shows the same default icon.
        try {
            Glide.with(activity)
                    .load(userData.getProfileImg())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .error(R.drawable.ic_user_profile))
                    .into(holder.imgProfile);

        } catch (Exception e) {
            e.printStackTrace();
            holder.imgProfile.setImageResource(R.drawable.ic_user_profile);
        }
        // Reset to the no-request state first because holders are recycled. Without this, a row
        // with no matching request would keep the label and decline visibility of the user bound
        // to it before.
        holder.btnInvite.setText("Add Friend");
        holder.btn_decline.setVisibility(View.GONE);
        // There is no break on a match, so when several requests link the same two users, the last
        // one in the list decides the state. For example, statuses 2 then 0 end with "Add Friend".
        for (int i = 0; i < friendRequestModelList.size(); i++) {
            FriendRequestModel requestModel = friendRequestModelList.get(i);
            // The try sits inside the loop, so a request that throws, for example one with a null
            // from id, is skipped and the remaining requests are still checked.
            try {
                if ((requestModel.getFromid().equals(userData.getId()) && requestModel.getToid()
                        .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))
                        || (requestModel.getToid().equals(userData.getId()) && requestModel.getFromid()
                        .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))) {
                    switch (requestModel.getStatus()) {

                        case 0:
                            holder.btnInvite.setText("Add Friend");
                            holder.btn_decline.setVisibility(View.GONE);
                            break;
                        case 1:
                            // Status 1 depends on direction: if the current user sent it, they see
                            // Cancel; if they received it, they see Accept plus a visible decline
                            // button.
                            if (requestModel.getFromid().equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId))) {
                                holder.btnInvite.setText("Cancel");
                                holder.btn_decline.setVisibility(View.GONE);
                            } else {
                                holder.btnInvite.setText("Accept");
                                holder.btn_decline.setVisibility(View.VISIBLE);
                            }
                            break;

                        case 2:
                            holder.btnInvite.setText("Send Message");
                            holder.btn_decline.setVisibility(View.GONE);
                            break;
                        default:
                            holder.btnInvite.setText("Add Friend");
                            holder.btn_decline.setVisibility(View.GONE);
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The action is chosen by the button's current text, so these strings must match the
        // labels set in onBindViewHolder exactly. Any other text sends nothing.
        holder.btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reqId = "";
                // Here one try wraps the whole loop, so an exception stops the search. reqId then
                // keeps the last match found before it, or stays empty.
                try {
                    for (int i = 0; i < friendRequestModelList.size(); i++) {
                        FriendRequestModel requestModel = friendRequestModelList.get(i);
                        if ((requestModel.getFromid().equals(userData.getId()) && requestModel.getToid()
                                .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))
                                || (requestModel.getToid().equals(userData.getId()) && requestModel.getFromid()
                                .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))) {
                            reqId = requestModel.getId();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView textView = (TextView) view;
                if (textView.getText().toString().equals("Add Friend")) {
                    // "Add Friend" sends "1", the status the bind switch shows as a pending
                    // request. reqId is empty when no request between the two users exists yet.
                    requestSend.sendRequest(userData.getId(), reqId, "1", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                } else if (textView.getText().toString().equals("Accept")) {
                    requestSend.sendRequest(userData.getId(), reqId, "2", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                } else if (textView.getText().toString().equals("Send Message")) {
                    // "Send Message" passes an empty status string, so the callback must tell this
                    // case apart from a status change.
                    requestSend.sendRequest(userData.getId(), reqId, "", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                } else if (textView.getText().toString().equals("Cancel")) {
                    requestSend.sendRequest(userData.getId(), reqId, "0", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                }
            }
        });

        // Decline is visible only for a request the current user received with status 1. It sends
        // "0", the same code Cancel sends.
        holder.btn_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reqId = "";
                for (int i = 0; i < friendRequestModelList.size(); i++) {
                    FriendRequestModel requestModel = friendRequestModelList.get(i);
                    try {
                        if ((requestModel.getFromid().equals(userData.getId()) && requestModel.getToid()
                                .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))
                                || (requestModel.getToid().equals(userData.getId()) && requestModel.getFromid()
                                .equals(PreferenceUtils.getInstance(activity).get(Const.Pref_userId)))) {
                            reqId = requestModel.getId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                requestSend.sendRequest(userData.getId(), reqId, "0", userData.getFirstname() + " " + userData.getLastname()
                        , userData.getFcmid());
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows userDataList only; requests for users not in that list are never
        // shown.
        return userDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProfile;
        TextView txtName, txtEmail, btnInvite, btn_decline;

        ViewHolder(View view) {
            super(view);
            imgProfile = view.findViewById(R.id.img_profile);
            txtName = view.findViewById(R.id.txt_user_name);
            txtEmail = view.findViewById(R.id.txt_user_email);
            btnInvite = view.findViewById(R.id.btn_invite);
            btn_decline = view.findViewById(R.id.btn_decline);
        }

    }
}

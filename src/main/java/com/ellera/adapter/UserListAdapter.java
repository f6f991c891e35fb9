/*
 * Lists users with a friend request button on each row and a search filter over their names.
 * Binding works like the request list. Each row scans friendRequestModelList for requests between
 * that user and the stored current user id, and the last match sets the button label. Clicks send
 * the user's id, the matched request id and a status string to OnFriendRequestSend. The filter
 * searches the full list kept in mStringFilterList, swaps the result into userDataList, which
 * getItemCount and onBindViewHolder read, and then redraws every row.
 */
package com.ellera.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> implements Filterable {

    Activity activity;
    /**
     * Holds the rows currently shown. After a search it is a new list with the matches, so adapter
     * positions index the filtered rows, not the full list.
     */
    List<UserData> userDataList = new ArrayList<>();
    List<FriendRequestModel> friendRequestModelList = new ArrayList<>();
    /**
     * Holds the full list that every search runs against. It is the same list object passed in,
     * not a copy, so changes the caller makes to it appear in later searches.
     */
    List<UserData> mStringFilterList = new ArrayList<>();
    /**
     * Created lazily by getFilter and reused for every search.
     */
    ValueFilter valueFilter;
    OnFriendRequestSend requestSend;

    public UserListAdapter(Activity activity, List<UserData> userDataList, List<FriendRequestModel> friendRequestModelList, OnFriendRequestSend requestSend) {
        this.activity = activity;
        this.userDataList = userDataList;
        this.friendRequestModelList = friendRequestModelList;
        this.requestSend = requestSend;
        // At first both fields point at the caller's list; only userDataList is replaced later, by
        // publishResults.
        mStringFilterList = userDataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rar_list_contacts, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UserData userData = userDataList.get(position);

        holder.txtName.setText(userData.getFirstname() + " " + userData.getLastname());
        holder.txtEmail.setText(userData.getEmail());
        // The catch covers exceptions thrown while setting up the Glide request. Failed loads show
        // the same icon through error().
        try {
            Glide.with(activity)
                    .load(userData.getProfileImg())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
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
        // one in the list decides the label. For example, statuses 1 then 2 end with "Send
        // Message".
        for (int i = 0; i < friendRequestModelList.size(); i++) {
            FriendRequestModel requestModel = friendRequestModelList.get(i);
            // The try sits inside the loop, so a request that throws while being compared is
            // skipped and the rest are still checked.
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
                            // Cancel; if they received it, they see Accept and a visible decline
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

        // The action comes from the button's current text, so these strings must match the labels
        // set in onBindViewHolder exactly. Any other text sends nothing.
        holder.btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reqId = "";
                // One try wraps the whole loop, so an exception ends the search and reqId keeps
                // the last match found before it, or stays empty.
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
                // "Add Friend" sends "1", the status the bind switch shows as pending. "Accept"
                // sends "2", which it shows as "Send Message". "Cancel" sends "0".
                if (textView.getText().toString().equals("Add Friend")) {
                    requestSend.sendRequest(userData.getId(), reqId, "1", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                } else if (textView.getText().toString().equals("Accept")) {
                    requestSend.sendRequest(userData.getId(), reqId, "2", userData.getFirstname() + " " + userData.getLastname()
                            , userData.getFcmid());
                } else if (textView.getText().toString().equals("Send Message")) {
                    // An empty status string marks the "Send Message" case for the callback.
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
        // This counts the filtered list, so after a search the row count drops to the number of
        // matches.
        return userDataList.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily on the first call and then reused.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        // Invoked in a worker thread to filter the data according to the
        // constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the full list, which restores every row when the
            // search text is cleared.
            if (constraint != null && constraint.length() > 0) {
                List<UserData> contactModelList = new ArrayList<>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    // This is a case-insensitive substring match: both sides are upper-cased, so
                    // "ab" matches a username "Crab9". A user is added once even if several fields
                    // match, because the or short-circuits.
                    if (mStringFilterList.get(i).getUsername().toUpperCase().contains(constraint.toString().toUpperCase())
                            || mStringFilterList.get(i).getFirstname().toUpperCase().contains(constraint.toString().toUpperCase())
                            || mStringFilterList.get(i).getLastname().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        contactModelList.add(mStringFilterList.get(i));
                    }

                }
                // count and values always describe the same list, so publishResults can read
                // values alone.
                results.count = contactModelList.size();
                results.values = contactModelList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // userDataList is null only if the caller passed null. The cast holds because
            // performFiltering always stores a List of UserData in values.
            if (userDataList != null) {
                userDataList = (List<UserData>) results.values;
                // All rows are redrawn because the new list carries no per-item change
                // information.
                notifyDataSetChanged();
            }
        }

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

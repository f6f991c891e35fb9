/*
 * Shows one circular profile image per user for a story strip, with a border colour that tells
 * whether the current user has read all of that user's stories. onBindViewHolder looks up the
 * user's stories in a map keyed by user id and checks each story's media_read for the stored
 * current user id. It then loads the picture and first name. A tap reports the row position to the
 * recyclerViewStoryItemLitsener.
 */
package com.ellera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ellera.R;
import com.ellera.Utils.Const;
import com.ellera.Utils.PreferenceUtils;
import com.ellera.interfaces.recyclerViewStoryItemLitsener;
import com.ellera.model.StoryUploadModel;
import com.ellera.model.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerViewProfileStoryAdapter extends RecyclerView.Adapter<RecyclerViewProfileStoryAdapter.MyViewHolder> {

    private static final String TAG = RecyclerViewProfileStoryAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<UserData> profileImages;
    private recyclerViewStoryItemLitsener itemLitsener;
    /**
     * Keyed by user id; each row reads only the list stored under its own user's id.
     */
    private HashMap<String, ArrayList<StoryUploadModel>> storyList;

    public RecyclerViewProfileStoryAdapter(Context mContext, ArrayList<UserData> profileImages, HashMap<String
            , ArrayList<StoryUploadModel>> storyList, recyclerViewStoryItemLitsener itemLitsener) {
        this.mContext = mContext;
        this.profileImages = profileImages;
        this.storyList = storyList;
        this.itemLitsener = itemLitsener;
    }

    @Override
    public RecyclerViewProfileStoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.story_profile_raw, viewGroup, false);
        return new RecyclerViewProfileStoryAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewProfileStoryAdapter.MyViewHolder holder, final int position) {
        // Everything that can throw is inside this try, so a failure stops the remaining steps and
        // leaves the row's image, border or name as they were. The click listener below is still
        // set because it sits outside the try.
        try {
            UserData userData = profileImages.get(position);
            // The border shows "read" only when every story of this user was read by the current user
            boolean check = false;
            ArrayList<StoryUploadModel> storyUploadModelArrayList = storyList.get(userData.getId());
            // The loop breaks at the first story that lacks the current user id. An empty list
            // never enters the loop and leaves check false, which gives the unread colour.
            // Example: with three stories where the second is unread, check ends false after two
            // passes.
            for (StoryUploadModel model : storyUploadModelArrayList) {
                if (null != model.getMedia_read() && !model.getMedia_read().isEmpty() && model.getMedia_read().contains(PreferenceUtils.getInstance(mContext).get(Const.Pref_userId))) {
                    check = true;
                } else {
                    check = false;
                    break;
                }
            }

            // An empty or null image URL skips Glide and sets the default icon directly. Otherwise
            // that icon is the placeholder until loading finishes, and dontAnimate shows the
            // result with no transition.
            if (!TextUtils.isEmpty(userData.getProfileImg())) {
                Glide.with(mContext)
                        .load(userData.getProfileImg())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_user_profile).dontAnimate())
                        .into(holder.imgProfile);
            } else {
                holder.imgProfile.setImageResource(R.drawable.ic_user_profile);
            }
            // Both branches set a colour, so a recycled holder never keeps the previous user's
            // border.
            if (check) {
                holder.imgProfile.setBorderColor(mContext.getResources().getColor(R.color.color_read_story));
            } else {
                holder.imgProfile.setBorderColor(mContext.getResources().getColor(R.color.color_unread_story));
            }
            // Setting an empty string clears a name left over from a recycled holder.
            if (!TextUtils.isEmpty(userData.getFirstname())) {
                holder.txtProfileName.setText(userData.getFirstname());
            } else {
                holder.txtProfileName.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // position is captured at bind time, so the callback gets the index this row had when it
        // was last bound.
        holder.imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemLitsener.onProfileImageClick(position);
                Log.d(TAG, "onClick: " + position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return profileImages.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView imgProfile;
        private TextView txtProfileName;

        public MyViewHolder(View view) {
            super(view);
            imgProfile = view.findViewById(R.id.profile_image);
            txtProfileName = view.findViewById(R.id.txt_profile_name);
        }
    }
}

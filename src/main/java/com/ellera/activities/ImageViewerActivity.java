/*
 * Shows one image full screen from the launching intent's imgUrl extra when the type extra is img.
 * Glide loads it with full disk caching and falls back to the default profile drawable on error.
 * URLs containing .gif also get a listener that logs the outcome. An empty or missing URL, or any
 * exception while reading the extras, closes the screen.
 */
package com.ellera.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ellera.R;

public class ImageViewerActivity extends Activity {
    ImageView imgView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_view);
        imgView = (ImageView)findViewById(R.id.imgView);
        // Without extras the screen stays open with nothing loaded.
        if(getIntent().getExtras()!=null){
            try {
                String type = getIntent().getStringExtra("type");
                // A null type throws here and the catch closes the screen; any value other than
                // img leaves the screen open and blank.
                if(type.equals("img")) {
                    imgView.setVisibility(View.VISIBLE);
                    String imageURL = getIntent().getStringExtra("imgUrl");
                    if(imageURL!=null && !imageURL.equals("")){
                    // This is a substring match, so a URL such as a.gif?x=1 also takes the logging
                    // path.
                    if(!imageURL.contains(".gif")) {
                        Glide.with(this)
                                .load(imageURL)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                                .into(imgView);
                    }
                    else {
                        Glide.with(this)
                                .load(imageURL)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        Log.e("ImageViewer",""+e);
                                        // Returning false lets Glide go on and show the error
                                        // drawable.
                                        return false;
                                    }
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        Log.e("ImageViewer",""+resource);
                                        // Returning false lets Glide put the image into the view
                                        // as usual.
                                        return false;
                                    }
                                })
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(R.drawable.ic_user_profile))
                                .into(imgView);
                    }
                }
                    else {
                        finish();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Opens ImageViewerActivity with type "img" and an imgUrl extra. A non-empty URL keeps the screen
 * open with a visible image view and a Glide request attached. An empty URL finishes the screen
 * straight away.
 */
package com.ellera.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.ellera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the full-screen image viewer. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    private ImageViewerActivity open(String url) {
        // "img" selects the image mode, and only the URL differs between the tests.
        return Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("type", "img").putExtra("imgUrl", url)).setup().get();
    }

    @Test
    public void imageUrlIsLoadedIntoTheView() {
        ImageViewerActivity viewer = open("http://example.com/photo.jpg");
        ImageView image = (ImageView) viewer.findViewById(R.id.imgView);
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, image.getVisibility());
        // Glide keeps the request it started for a view as the view's tag.
        assertTrue(image.getTag() instanceof Request);
    }

    @Test
    public void emptyUrlClosesTheScreen() {
        assertTrue(open("").isFinishing());
    }
}

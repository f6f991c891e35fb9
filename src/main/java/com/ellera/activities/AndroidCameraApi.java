package com.ellera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Captures a photo or a video with the device's camera app into a file of this app, shared
 * through the app's FileProvider. The result carries a "bundle" extra holding the file's
 * "filepath"; a cancelled choice or capture returns RESULT_CANCELED.
 */
public class AndroidCameraApi extends Activity {
    private static final int CAPTURE = 1;
    File mediaFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select One Option");
        // Index 0 is Photo and 1 is Video.
        builder.setItems(new String[]{"Photo", "Video"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    capture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
                } else {
                    capture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Starts the camera app with a new file in the app's files folder as its output. The
     * extension of the name tells the caller whether an image or a video came back.
     */
    private void capture(String action, String extension) {
        mediaFile = new File(getFilesDir(), System.currentTimeMillis() + extension);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mediaFile);
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mediaFile != null) {
            Bundle bundle = new Bundle();
            bundle.putString("filepath", mediaFile.getAbsolutePath());
            setResult(RESULT_OK, new Intent().putExtra("bundle", bundle));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

/*
 * Shows a cached image centre-cropped across the layout and places an invisible 100x100 tap target
 * in the bottom-right corner. Tapping it writes every entry from the app's answer-cache
 * SharedPreferences to a text file in the external files directory. The image path is the app
 * cache path joined with the local path DownloadObject maps from the image's original URL.
 * clearMemory recycles the bitmap and empties the layout.
 */
package com.obtatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtatia.application.MyApplication;
import com.obtatia.model.CustomImage;
import com.obtatia.model.DownloadObject;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Map;

@SuppressLint("ViewConstructor") public class WelcomePage extends RelativeLayout {

    /**
     * Created even when image is null, but in that case the constructor returns before adding it,
     * leaving the layout with no children and no tap target.
     */
    private PictureView pictureView;
    private Bitmap bitmap;

    public WelcomePage(Context context, CustomImage image) {
        super(context);
        pictureView = new PictureView(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (image == null) {
            return;
        }

        String imagePath = MyApplication.getInstance().getCachePath()
                + File.separator
                + DownloadObject.getLocalPathBySourceURL(context, image.getOriginalURL());
        // If the cached file is missing, the picture view is still added, just without a bitmap.
        if (new File(imagePath).exists()) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // ARGB_8888 uses 4 bytes per pixel, so a 1920x1080 image takes 8,294,400 bytes.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
            pictureView.setImageBitmap(bitmap);
        }
        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(pictureView);

        View view = new View(context);
        // Plain int sizes in layout params are pixels, so the target is 100x100 pixels whatever
        // the screen density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences(MyApplication.getInstance().getPrefAnswerCachedName(),
                        Context.MODE_PRIVATE);
                // the app's own folder on external storage, which other apps cannot read
                File root = context.getExternalFilesDir(null);
                File textFile = new File(root, "MySharedPreferences");
                FileWriter writer;
                try {
                    // FileWriter without append truncates, so each tap overwrites the file; any
                    // failure, including writing or closing, falls into the catch and shows the
                    // failure toast.
                    writer = new FileWriter(textFile);
                    PrintWriter wr = new PrintWriter(writer);
                    Map<String, ?> prefsMap = prefs.getAll();
                    for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                        // Each entry is written as "key: value" using the value's toString.
                        wr.println(entry.getKey() + ": " + entry.getValue().toString());
                    }
                    wr.close();
                    writer.close();
                    Toast.makeText(context, "Your raw data has been saved to external storage!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.wtf(getClass().getName(), e.toString());
                    Toast.makeText(context, "Your raw data cannot save!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        addView(view);
    }

    /**
     * Setting the field to null means a second call skips the recycle and only clears the image
     * and the child views.
     */
    public void clearMemory() {
        if (bitmap != null) {
            try {
                bitmap.recycle();
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (pictureView != null) {
            pictureView.setImageResource(0);
        }

        removeAllViews();
    }
}

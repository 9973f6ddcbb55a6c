/*
 * A full-screen page that shows one cached image, cropped to fill. The image is decoded from the
 * file the download cache keeps for the image's original URL. clearMemory frees the bitmap and
 * empties the page once it is no longer shown.
 */
package com.obtatia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtatia.application.MyApplication;
import com.obtatia.model.CustomImage;
import com.obtatia.model.DownloadObject;

import java.io.File;

public class ThankyouPage extends RelativeLayout {

	private PictureView pictureView;
	private Bitmap bitmap;
	
	public ThankyouPage(Context context, CustomImage image) {
		super(context);
		
		pictureView = new PictureView(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// With no image the page stays empty, because the picture view is created but never added.
		if (image == null)
		    return;

		String imageFilePath = MyApplication.getInstance().getCachePath()
				+ File.separator
				+ DownloadObject.getLocalPathBySourceURL(context,
                        image.getOriginalURL());

		// If the cached file is absent, the view is still added, just without a bitmap.
		if (new File(imageFilePath).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			bitmap = BitmapFactory.decodeFile(imageFilePath, options);
			pictureView.setImageBitmap(bitmap);
		}
		
		pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		addView(pictureView);
	}
	
	public void clearMemory() {
		if (bitmap != null) {
			try {
				// Recycling frees the pixel memory, and clearing the field makes a second call
				// skip this step.
				bitmap.recycle();
				bitmap = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pictureView != null) {
			pictureView.setImageResource(0);
		}
		
		removeAllViews();
	}
}

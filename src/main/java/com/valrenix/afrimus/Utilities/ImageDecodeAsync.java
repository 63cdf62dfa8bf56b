/*
 * Loads a bitmap off the main thread in two decoding passes, then sets it on the view on the main
 * thread. The first pass reads only the image's dimensions. inSampleSize then picks a power-of-two
 * reduction from those dimensions and the requested size. The second pass decodes the pixels at
 * that reduction. An exception in either pass gives null, which leaves the view unchanged.
 */
package com.valrenix.afrimus.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valrenix.afrimus.models.Image;

/** Decodes an Image (file path or resource) down-sampled to its width x height into an ImageView. */
public class ImageDecodeAsync extends AsyncTask<Image, Void, Bitmap> {
    private final ImageView imageView;

    public ImageDecodeAsync(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Image... params) {
        try {
            Image image = params[0];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder fills outWidth and outHeight and returns no
            // bitmap.
            options.inJustDecodeBounds = true;
            decode(image, options);
            options.inSampleSize = inSampleSize(options, image.getWidth(), image.getHeight());
            options.inJustDecodeBounds = false;
            return decode(image, options);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static Bitmap decode(Image image, BitmapFactory.Options options) {
        // A file path takes priority over a resource when both are set. With neither set, the
        // result is null.
        if (image.getPath() != null) {
            return BitmapFactory.decodeFile(image.getPath(), options);
        }
        if (image.getResources() != null) {
            return BitmapFactory.decodeResource(image.getResources(), image.getResId(), options);
        }
        return null;
    }

    private static int inSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the factor while the halved image divided by it still meets the requested size.
        // For a 4000x3000 image at 500x500, the halves are 2000x1500, giving 1 then 2, then 4, and
        // stops at 375 < 500, so the decode is 1000x750. A zero or negative requested size keeps
        // full resolution.
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}

/*
 * Fetches a bitmap for the address passed to execute and shows it as an ImageView's background.
 * DownloadHelper.loadBitmap runs on the background thread. onPostExecute then runs on the main
 * thread and sets either the fetched image or the launcher icon as the background. It also stores
 * the chosen drawable in PlaybackState.artwork for other code to read.
 */
package app.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import net.caldemex.app.korean.lite.R;

import app.media.DownloadHelper;
import app.media.PlaybackState;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    private Context context;

    private ImageView imageView;

    public BitmapLoadTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;

    }

    @Override
    protected Bitmap doInBackground(String... params) {

        // Only the first parameter is used, so execute must be given at least one string.
        return DownloadHelper.loadBitmap(params[0]);

    }
    @Override
    public void onPostExecute(Bitmap bitmap) {

        Drawable drawable = null;
        try {
            final int sdk = android.os.Build.VERSION.SDK_INT;
            // A null or zero-byte bitmap falls back to the launcher icon instead of showing an
            // empty background.
            if(bitmap != null && bitmap.getByteCount() > 0) {
                drawable = new BitmapDrawable(bitmap);
                if (sdk > Build.VERSION_CODES.JELLY_BEAN) {
                    this.imageView.setBackground(drawable);
                } else {
                    this.imageView.setBackgroundDrawable(drawable);
                }
            }else{
                drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
                if (sdk > Build.VERSION_CODES.JELLY_BEAN) {
                    this.imageView.setBackground(drawable);
                } else {
                    this.imageView.setBackgroundDrawable(drawable);
                }
            }

        }catch (Exception e) {
            drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
            e.printStackTrace();
        }
        PlaybackState.artwork = drawable;
    }
}

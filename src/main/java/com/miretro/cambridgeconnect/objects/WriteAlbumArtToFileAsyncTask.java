/*
 * Saves a downscaled copy of an image as a PNG file in the app's external cache directory. The
 * image is opened through a content URI and the file is named by a caller-supplied key. The
 * constructor stores the inputs, and doInBackground runs on a worker thread when the task is
 * executed. It decodes the image bounds first, picks a sample size that brings the image near
 * 400×400 pixels, then decodes and writes it. No result is passed back.
 */
package com.miretro.cambridgeconnect.objects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WriteAlbumArtToFileAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The Activity passed in supplies both the content resolver and the cache directory.
     */
    Context context = null;
    Uri filePath = null;
    String key = null;
    String ipAddress = null;
    String portNumber = null;

    public WriteAlbumArtToFileAsyncTask(Activity context,
                                        Uri filePath,
                                        String key,
                                        String ipAddress,
                                        String portNumber) {
        this.context = context;
        this.filePath = filePath;
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... params) {

        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            parcelFileDescriptor =
                    resolver.openFileDescriptor(filePath, "r");

            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                int samplesize = 1;
                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // This first decode reads only the width and height and allocates no pixels.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
                // For example, 1600×1200 gives 1,920,000 pixels, which is 12 times 160,000.
                // sqrt(12) ≈ 3.46 truncates to a sample size of 3. Images at or below 160,000
                // pixels keep size 1.
                long nsamplessize = bitmapOptions.outWidth * bitmapOptions.outHeight;

                long ntargetsize = 400 * 400;
                if (nsamplessize > ntargetsize) {
                    samplesize = Math.round((float) (int) Math.sqrt((float) nsamplessize / ntargetsize));
                }

                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = samplesize;

                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
                final File dir = context.getExternalCacheDir();
                // The key becomes the file name, and FileOutputStream truncates any earlier file
                // with the same key.
                final File file = new File(dir, key + ".png");
                try {
                    OutputStream fOutputStream = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}

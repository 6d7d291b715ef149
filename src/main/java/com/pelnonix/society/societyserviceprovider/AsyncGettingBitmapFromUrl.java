/*
 * Downloads an image on a background thread and hands the decoded bitmap to the delegate on the
 * main thread. downloadImage opens a GET connection and reads the whole body into memory. It then
 * decodes the bounds to pick a power-of-two sample size for a 400 by 400 target, and decodes the
 * scaled image. Any failure along the way yields a null bitmap rather than an exception. delegate
 * must be set before execute, because onPostExecute calls it.
 */
package com.pelnonix.society.societyserviceprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AsyncGettingBitmapFromUrl extends AsyncTask <String, Void, Bitmap> {
    public AsyncBitmapResponse delegate = null;//Call back interface

    public AsyncGettingBitmapFromUrl() {
        super();


    }

    @Override
    protected Bitmap doInBackground(String... params) {
        System.out.println("doInBackground");
        // Only the first URL argument is used.
        return downloadImage(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        System.out.println("bitmap" + result);
        delegate.getBitmap(result);
    }
    public static Bitmap downloadImage(String URL) {
        Bitmap bitmap=null;
        InputStream in=null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try {
            in = getHttpConnection(URL);
            // When getHttpConnection returns null, reading the stream throws and the catch below
            // leaves bitmap null.
            bitmap = decodeSampledBitmapFromStream(in, 400, 400);
            in.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("downloadImage"+ e1.toString());
        }
        return bitmap;
    }

    // Decodes image and scales it to reduce memory consumption
    public static Bitmap decodeSampledBitmapFromStream(InputStream inputStream, int reqWidth, int reqHeight) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] b = new byte[1024];

        try {
            // Reads 1 KB chunks until read returns no more bytes.
            for (int n; (n = inputStream.read(b)) >  0;)
            {
                byteArrayOutputStream.write(b, 0, n);
            }
            return decodeSampledBitmapFromByteArray(byteArrayOutputStream.toByteArray(), reqWidth, reqHeight);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // In case of exception
        return null;
    }

    // Decodes bitmap from byte array
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] byteArray, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
    }

    // Calculating ratio for scaling
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the factor while both halved sides still reach the target. For a 1600x1200 image
        // and a 400x400 target the halves are 800x600: factor 2 passes, then 400 and 300 fail the
        // check, so 2 is returned and the decode is 800x600. Images within 400 on both sides keep
        // factor 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static InputStream getHttpConnection(String urlString)  throws IOException  {
        InputStream inputStream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        try {
            // A URL that is not HTTP or HTTPS fails this cast, and the catch turns that into a
            // null stream.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConnection.getInputStream();
            } else {
                // Any status other than 200 disconnects and returns null.
                httpConnection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("downloadImage"+ ex.toString());
        }
        return inputStream;
    }
}

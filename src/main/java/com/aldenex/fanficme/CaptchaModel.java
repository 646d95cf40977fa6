/*
 * Holds a captcha bitmap that is fetched during construction from the site's main URL resource
 * joined with the given relative image path; a null path leaves the image null.
 */
package com.aldenex.fanficme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CaptchaModel {
    private String imageUrl;
    private Bitmap image;
    private Resources resources;

    public CaptchaModel(String imageUrl, Resources resources) {
        Log.i("CaptchaModel:constructor", "Creating new CaptchaModel with URL:" + imageUrl);
        this.imageUrl = imageUrl;
        this.resources = resources;
        if(imageUrl != null) {
            downloadImage();
        }
        else {
            image = null;
        }
    }

    public Bitmap getImage() {
        return image;
    }

    private void downloadImage() {
        Log.i("CaptchaModel:downloadImage", "Downloading image.");
        try {
            // Runs on the constructor's thread and blocks it for the download. An IOException
            // leaves image null, and so does a stream that BitmapFactory cannot decode.
            InputStream inputStream = new URL(resources.getString(R.string.fanfiction_main_url) + imageUrl).openStream();
            image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}

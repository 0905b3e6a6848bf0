package com.miui.dalmedor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.c_2;
import com.bumptech.glide.i_2;
import com.miui.dalmedor.util.HttpsModelLoader;
import com.miui.dalmedor.util.Logger;

import java.io.InputStream;

import imageloader.ImageLoaderModule;

/**
 * glideName sets the name of the generated Glide API class that this module feeds.
 */
@com.bumptech.glide.annotation.GlideModule(glideName = "Glide")
public class DalmeDorGlideModule extends ImageLoaderModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull c_2 glide, @NonNull i_2 registry) {
        Logger.log("DalmeDorGlideModule registerComponents");
        // HttpsModelLoaderFactory is tied to String models producing InputStream data.
        registry.b(String.class, InputStream.class, new HttpsModelLoader.HttpsModelLoaderFactory());
    }
}

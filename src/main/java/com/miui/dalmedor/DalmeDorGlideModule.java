/*
 * Registers a custom loader with Glide so String models are turned into InputStreams by
 * HttpsModelLoader.
 */
package com.miui.dalmedor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.miui.dalmedor.util.HttpsModelLoader;
import com.miui.dalmedor.util.Logger;

import java.io.InputStream;

import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule(glideName = "Glide")
public class DalmeDorGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        Logger.log("DalmeDorGlideModule registerComponents");
        // Prepending puts this factory ahead of existing String-to-InputStream loaders, so it gets
        // the first chance at each String request.
        registry.prepend(String.class, InputStream.class, new HttpsModelLoader.HttpsModelLoaderFactory());
    }
}

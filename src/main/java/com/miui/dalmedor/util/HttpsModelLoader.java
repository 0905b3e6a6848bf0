package com.miui.dalmedor.util;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class HttpsModelLoader implements ModelLoader<String, InputStream> {
    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    public HttpsModelLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(String model, int width, int height, @NonNull Options options) {
        Logger.info("HttpsModelLoader buildLoadData model：" + model);
        String httpsModel = model.replace("http://", "https://");
        return urlLoader.buildLoadData(new GlideUrl(httpsModel), width, height, options);
    }

    @Override
    public boolean handles(String model) {
        Logger.info("HttpsModelLoader handles model：" + model);
        return model.startsWith("http://");
    }

    public static class HttpsModelLoaderFactory implements ModelLoaderFactory<String, InputStream> {
        @Override
        @NonNull
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            return new HttpsModelLoader(factory.build(GlideUrl.class, InputStream.class));
        }

        /**
         * Nothing to release, as the loader holds no resources of its own.
         */
        @Override
        public void teardown() {
        }
    }
}

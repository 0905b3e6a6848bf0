package com.miui.dalmedor.util;

import androidx.annotation.NonNull;

import k3.h_2;
import app.uri.loader.g_2;
import app.uri.loader.n_2;
import app.uri.loader.o_2;
import app.uri.loader.r_2;

import java.io.InputStream;

/**
 * Loads String URLs by rewriting http to https and delegating to urlLoader.
 */
public class HttpsModelLoader implements n_2<String, InputStream> {
    private final n_2<g_2, InputStream> urlLoader;

    public HttpsModelLoader(n_2<g_2, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public n_2.a_2<InputStream> a(String model, int width, int height, @NonNull h_2 options) {
        Logger.info("HttpsModelLoader buildLoadData model：" + model);
        String httpsModel = model.replace("http://", "https://");
        return urlLoader.a(new g_2(httpsModel), width, height, options);
    }

    @Override
    public boolean b(String model) {
        Logger.info("HttpsModelLoader handles model：" + model);
        return model.startsWith("http://");
    }

    public static class HttpsModelLoaderFactory implements o_2<String, InputStream> {
        @Override
        @NonNull
        public n_2<String, InputStream> a(@NonNull r_2 factory) {
            return new HttpsModelLoader(factory.d(g_2.class, InputStream.class));
        }
    }
}

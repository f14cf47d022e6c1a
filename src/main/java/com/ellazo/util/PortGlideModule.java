/*
 * Sets up the app-wide Glide image loader with a size-capped disk cache under the app's storage
 * root, and sends every GlideUrl fetch through a shared OkHttpClient. Glide finds this class
 * through the @GlideModule annotation and calls applyOptions and registerComponents itself while
 * it initialises.
 */
package com.ellazo.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import app.contacts.FileUtils;
import app.contacts.HttpClient;

import java.io.File;
import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class PortGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // The cap 209715200 bytes is 200 MiB (200 × 1024 × 1024).
        builder.setDiskCache(new DiskLruCacheFactory(new DiskLruCacheFactory.CacheDirectoryGetter() {
            @Override
            public File getCacheDirectory() {
                File cacheFolder = null;
                try {
                    cacheFolder = new File(FileUtils.getStorageRoot(context) + "/files/cache/");
                } catch (Exception e) {
                    // If FileUtils can't resolve the storage root, null is returned as the cache
                    // directory instead of the exception being passed on.
                    return null;
                }
                return cacheFolder;
            }
        }, 209715200L));
    }
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        OkHttpClient client = HttpClient.getInstance().getOkHttpClient();
        // replace swaps out Glide's default URL loader, so image requests go through the
        // OkHttpClient held by HttpClient's singleton.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}

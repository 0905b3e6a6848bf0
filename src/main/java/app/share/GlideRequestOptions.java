/*
 * Narrows Glide's RequestOptions so each option method shown returns GlideRequestOptions, letting
 * default options be built and chained without casts. Each override forwards to the superclass and
 * casts the result. Because the class is final and adds no fields, every instance carries only
 * superclass state. The cast holds while the superclass returns this object or one made by clone.
 */
package app.share;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} subclass that {@link GlideRequestManager} applies to the
 * {@link GlideRequestBuilder} requests it creates.
 */
@SuppressWarnings({"unused", "deprecation"})
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    // The drawable with this resource id appears when a load fails.
    @CheckResult
    @Override
    @NonNull
    public GlideRequestOptions error(@DrawableRes int res) {
        return (GlideRequestOptions) super.error(res);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions override(int width, int height) {
        // Target size in pixels for decoding, used instead of the size taken from the view.
        return (GlideRequestOptions) super.override(width, height);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions useAnimationPool(boolean enabled) {
        return (GlideRequestOptions) super.useAnimationPool(enabled);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions placeholder(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @CheckResult
    @Override

    @NonNull
    public <Y> GlideRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        // The value's type must match the option's type parameter, checked at compile time.
        return (GlideRequestOptions) super.set(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions signature(@NonNull com.bumptech.glide.load.Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // A factor of 0.25 on a 400 by 400 target loads at 100 by 100.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        // Object.clone keeps the runtime class, so the copy is again a GlideRequestOptions.
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions decode(@NonNull Class<?> decodeClass) {
        return (GlideRequestOptions) super.decode(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions lock() {
        // Without CheckResult, lint does not flag an ignored result.
        return (GlideRequestOptions) super.lock();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @Override
    public GlideRequestOptions autoClone() {
        // autoClone also lacks CheckResult; in Glide it makes later option calls on locked options
        // work on a copy instead of failing.
        return (GlideRequestOptions) super.autoClone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> other) {
        // Values set on other overwrite matching values here; GlideRequestManager relies on this
        // to turn plain RequestOptions into this type.
        return (GlideRequestOptions) super.apply(other);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions placeholder(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // Applies the Bitmap transformation to decoded images.
        return (GlideRequestOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        // The strategy decides how a source larger than the target is scaled down while decoding.
        return (GlideRequestOptions) super.downsample(strategy);
    }
}

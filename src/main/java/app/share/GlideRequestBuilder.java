/*
 * Narrows Glide's request builder so every option method shown returns GlideRequestBuilder instead
 * of the base type, which keeps chains such as load(...).placeholder(...).override(...) typed.
 * Each override passes its arguments straight to the superclass and casts the returned builder
 * back. The cast holds as long as the superclass hands back this builder or a copy made through
 * clone. No state is added, so options build up in the superclass as calls are chained.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

/**
 * A {@link com.bumptech.glide.RequestBuilder} whose option methods return {@link GlideRequestBuilder}.
 */
@SuppressWarnings({"deprecation"})
public class GlideRequestBuilder<TranscodeType>
        extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    // Package-private, so outside this package instances come only from GlideRequestManager.as.
    GlideRequestBuilder(
            @NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        // The superclass keeps glide and requestManager; transcodeClass fixes the resource type
        // the request delivers, such as Drawable or Bitmap.
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> addListener(
            @Nullable com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        // Adds this listener next to any added earlier rather than replacing them; the raw cast is
        // why unchecked warnings are suppressed.
        return (GlideRequestBuilder) super.addListener(listener);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (GlideRequestBuilder) super.apply(other);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is again a GlideRequestBuilder and the
        // cast holds.
        return (GlideRequestBuilder) super.clone();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestBuilder) super.decode(resourceClass);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(
            @NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        return (GlideRequestBuilder) super.dontAnimate();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> downsample(
            @NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.downsample(strategy);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
        return (GlideRequestBuilder) super.error(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> format(@NonNull com.bumptech.glide.load.DecodeFormat format) {
        return (GlideRequestBuilder) super.format(format);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        // This Integer overload is marked for drawable or raw resource ids, while the Object and
        // String overloads take other models such as a URL string.
        return (GlideRequestBuilder) super.load(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> lock() {
        // Carries no CheckResult, so lint does not flag callers that ignore the returned builder.
        return (GlideRequestBuilder) super.lock();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder) super.optionalCenterCrop();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder) super.optionalCenterInside();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder) super.optionalFitCenter();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> override(int size) {
        // A single size asks for a square target, the same as override(size, size): override(200)
        // requests 200 by 200 pixels.
        return (GlideRequestBuilder) super.override(size);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height are target dimensions in pixels that replace the size Glide would
        // otherwise take from the target view.
        return (GlideRequestBuilder) super.override(width, height);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (GlideRequestBuilder) super.placeholder(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // Shows the given Drawable object while loading, unlike the resource-id overload above.
        return (GlideRequestBuilder) super.placeholder(drawable);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder) super.priority(priority);
    }

    @CheckResult
    @Override

    @NonNull
    public <Y> GlideRequestBuilder<TranscodeType> set(
            @NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        // The type parameter Y ties value to the option's type, so a mismatched value does not
        // compile.
        return (GlideRequestBuilder) super.set(option, value);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key key) {
        // The key becomes part of the cache key, so changing it makes the request miss cached
        // results for the same model.
        return (GlideRequestBuilder) super.signature(key);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(
            @FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Scales the target size by a factor from 0 to 1: with a 400 by 300 target, 0.5 loads the
        // image at 200 by 150.
        return (GlideRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestBuilder) super.skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> transform(
            @NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder) super.transform(transformation);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean enabled) {
        return (GlideRequestBuilder) super.useAnimationPool(enabled);
    }
}

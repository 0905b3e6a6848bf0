package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;

/**
 * A {@link com.bumptech.glide.RequestManager} that creates {@link GlideRequestBuilder}s and keeps its default
 * options as {@link GlideRequestOptions}.
 */
@SuppressWarnings({"deprecation"})
public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    // All four arguments go to RequestManager unchanged.
    public GlideRequestManager(
            @NonNull com.bumptech.glide.Glide glide, @NonNull v3.e_2 lifecycle,
            @NonNull v3.h_2 treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> c(@NonNull Class<ResourceType> resourceClass) {
        // Builders made here carry this manager. The casts in d, l, n, r, s and t succeed only if
        // the superclass creates its builders through this method.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @SuppressWarnings({"unchecked"})

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Bitmap> d() {
        return (GlideRequestBuilder) super.d();
    }

    @SuppressWarnings({"unchecked"})

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> l() {
        return (GlideRequestBuilder) super.l();
    }

    @SuppressWarnings({"unchecked"})

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<File> n() {
        return (GlideRequestBuilder) super.n();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<Drawable> r(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder) super.r(resourceId);
    }

    @SuppressWarnings({"unchecked"})

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> s(@Nullable Object model) {
        return (GlideRequestBuilder) super.s(model);
    }

    @SuppressWarnings({"unchecked"})

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> t(@Nullable String model) {
        return (GlideRequestBuilder) super.t(model);
    }

    @Override
    protected void y(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        // super.y always receives a GlideRequestOptions. An instance of that type passes as is;
        // any other RequestOptions is merged into a new instance through a.
        if (requestOptions instanceof GlideRequestOptions) {
            super.y(requestOptions);
        } else {
            super.y(new GlideRequestOptions().a(requestOptions));
        }
    }
}

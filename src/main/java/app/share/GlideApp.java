package app.share;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GlideApp  {

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // The cast holds only if Glide.with returns a GlideRequestManager here; otherwise it throws
        // ClassCastException.
        return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
    }
}

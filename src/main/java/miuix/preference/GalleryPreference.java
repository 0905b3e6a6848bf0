/*
 * Shows a preference row holding either one inflated layout or a swipeable gallery of layouts read
 * from a resource array, with an outer title and summary and optional per-page title and summary.
 * The constructor reads the styled attributes and loads the layout, title and summary arrays.
 * Binding the preference finds the root LinearLayout and, when the layout array exists, builds a
 * ViewPager2 backed by GalleryPageAdapter plus a PageIndicator that listeners keep in step with
 * it. The adapter inflates each page's layout into a shared page container. Both bind paths share
 * the fields viewPager, pageIndicator, rootLayout and accessibilityLabel, which the accessibility
 * delegates read when an event fires, and onDetached passes the stored pager listeners to n.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.OriginalViewPager2;

import miuix.miuixbasewidget.widget.PageIndicator;
import miuix.viewpager2.widget.ViewPager2;
import com.miui.dalmedor.util.DisplayUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class GalleryPreference extends BasePreference {
    private ViewPager2 viewPager;
    private PageIndicator pageIndicator;
    private LayoutInflater inflater;
    private LinearLayout rootLayout;
    private TextView externalTitle;
    private TextView externalSummary;
    /**
     * Single layout inflated into the row when no layout array is given; 0 when the attribute is
     * absent.
     */
    private @LayoutRes int galleryLayoutRes;
    /**
     * Null when no layout array attribute is set; otherwise its length gives both the page count
     * and the indicator count.
     */
    private int[] galleryLayouts;
    /**
     * Either array may be shorter than galleryLayouts; pages past its end hide the matching
     * internal text view.
     */
    private CharSequence[] titleArray;
    private CharSequence[] summaryArray;
    /**
     * Content description that both accessibility delegates read at event time; it is rebuilt from
     * the outer texts on each new root and from the array entries when the pager listener reports
     * a position.
     */
    private String accessibilityLabel;
    private boolean cardEnabled;
    /**
     * Last text given to the setters or read in the constructor; the preference bind applies these
     * to the real views.
     */
    private CharSequence title;
    private CharSequence summary;
    private Context context;
    /**
     * Both listeners are kept in fields so that onDetached can pass them to n and drop them.
     */
    private OriginalViewPager2.i_2 viewPagerPageListener;
    private OriginalViewPager2.i_2 indicatorPageListener;
    /**
     * One page per entry of galleryLayouts; each holder's item view is the shared page container,
     * and the page layout is added to it at bind time.
     */
    private class GalleryPageAdapter extends RecyclerView.Adapter<GalleryPageHolder> {

        @Override
        public void onBindViewHolder(@NonNull GalleryPageHolder holder, int position) {
            // The page container is expected to hold two children, the internal title and summary,
            // so a third child can only be a page view added at index 0 by an earlier bind.
            ViewGroup viewGroup = (ViewGroup) holder.itemView;
            // Drop the page view left over from a previous bind.
            if (viewGroup.getChildCount() == 3) {
                viewGroup.removeViewAt(0);
            }
            // Inflate this page's layout in front of its title and summary.
            @LayoutRes int layoutRes = galleryLayouts[position];
            // Inflating without attaching uses the parent only for layout params; adding at index
            // 0 then places the page above the internal title and summary.
            View view = inflater.inflate(layoutRes, (ViewGroup) holder.itemView, false);
            viewGroup.addView(view, 0);
            CharSequence title;
            // The bounds check handles short arrays: with 3 layouts and 2 titles, page 2 hides its
            // internal title.
            if (titleArray != null && position < titleArray.length) {
                title = titleArray[position];
                holder.internalTitle.setVisibility(View.VISIBLE);
                holder.internalTitle.setText(title);
            } else {
                holder.internalTitle.setVisibility(View.GONE);
            }
            CharSequence summary;
            if (summaryArray != null && position < summaryArray.length) {
                summary = summaryArray[position];
                holder.internalSummary.setVisibility(View.VISIBLE);
                holder.internalSummary.setText(summary);
            } else {
                holder.internalSummary.setVisibility(View.GONE);
            }
            // When accessibility is on and a title shows, the row is announced as one node on
            // rootLayout and its children are hidden from services. Each page bind puts a new
            // delegate on rootLayout in place of the previous one, so the delegate set last is the
            // one in effect.
            if (isAccessibilityEnabled() && holder.internalTitle.getVisibility() == View.VISIBLE) {
                rootLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                holder.internalTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                holder.internalSummary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                if (view != null) {
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (pageIndicator != null) {
                    pageIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                
                ViewCompat.setAccessibilityDelegate(rootLayout, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // The SeekBar class name and the role description are applied only while
                        // the indicator is visible.
                        if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
                            info.setClassName(SeekBar.class.getName());
                            info.setRoleDescription("\u200B");
                        }
                        info.setContentDescription(accessibilityLabel);
                        // Adds two actions by number, plus the set-progress action;
                        // performAccessibilityAction handles only the two numbered ones.
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(4096, null));
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(8192, null));
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                    }

                    @Override
                    public boolean performAccessibilityAction(@NonNull View host, int action, Bundle args) {
                        // The base delegate gets the first chance, so only actions it leaves
                        // unhandled reach the switch.
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true;
                        }
                        switch (action) {
                            case 4096 -> {
                                // Action 4096 calls j with the index one lower and does nothing on
                                // page 0, yet it still returns true, so the action counts as
                                // consumed.
                                if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                    viewPager.j(viewPager.getCurrentItem() - 1, true);
                                }
                                return true;
                            }
                            case 8192 -> {
                                if (viewPager != null && viewPager.getAdapter() != null) {
                                    int itemCount = viewPager.getAdapter().getItemCount();
                                    // Action 8192 calls j with the index one higher, stopping at
                                    // itemCount - 1: with 3 pages, a request on page 2 does
                                    // nothing.
                                    if (itemCount > 0 && viewPager.getCurrentItem() < itemCount - 1) {
                                        viewPager.j(viewPager.getCurrentItem() + 1, true);
                                    }
                                }
                                return true;
                            }
                            // Any other action, the set-progress one included, reports unhandled
                            // because the base delegate already declined it.
                            default -> {
                                return false;
                            }
                        }
                    }
                });
            }
        }

        @NonNull
        @Override
        public GalleryPageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            @SuppressWarnings("RedundantCast")
            View view = inflater.inflate(R.layout.miuix_gallery_preference_viewpager_layout, (ViewGroup) parent, false);
            return new GalleryPageHolder(view);
        }

        @Override
        public int getItemCount() {
            // The adapter is created only in createViewPager, which runs only when galleryLayouts
            // is non-null.
            return galleryLayouts.length;
        }
    }

    private class GalleryPageHolder extends RecyclerView.ViewHolder {
        public TextView internalTitle;
        public TextView internalSummary;

        public GalleryPageHolder(@NonNull View itemView) {
            super(itemView);
            internalTitle = itemView.findViewById(R.id.miuix_gallery_preference_internal_title);
            internalSummary = itemView.findViewById(R.id.miuix_gallery_preference_internal_summary);
            // Long per-page summaries switch to start gravity through the shared line-count
            // listener.
            attachLineCountListener(internalSummary);
            // With neither array set, the internal texts are hidden from creation; the page bind
            // also hides them, because its bounds checks fail on null arrays.
            if (titleArray == null && summaryArray == null) {
                internalTitle.setVisibility(View.GONE);
                internalSummary.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call adds a new listener; the preference bind calls it once for each new root and each
     * holder calls it once for its summary.
     */
    private void attachLineCountListener(TextView textView) {
        if (textView != null) {
            textView.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> 
                    updateGravity(textView, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }
    }

    /**
     * Joins the non-empty texts with one space: title "Theme" and summary "Dark" give "Theme
     * Dark", an empty title gives "Dark", and both empty give "".
     */
    private String joinTexts(TextView title, TextView summary) {
        StringBuilder builder = new StringBuilder();
        if (title != null) {
            CharSequence titleText = title.getText();
            if (!TextUtils.isEmpty(titleText)) {
                builder.append(titleText);
            }
        }
        if (summary != null) {
            CharSequence summaryText = summary.getText();
            if (!TextUtils.isEmpty(summaryText)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(summaryText);
            }
        }
        return builder.toString();
    }

    /**
     * An id of 0 means no gallery and returns null, which is how onBindViewHolder picks the single-layout path.
     * Entries that are not resources come back as 0.
     */
    private int[] loadLayoutIds(int layoutArrayId) {
        if (layoutArrayId == 0) {
            return null;
        }
        @SuppressWarnings("ResourceType")
        TypedArray typedArray = context.getResources().obtainTypedArray(layoutArrayId);
        int length = typedArray.length();
        int[] layouts = new int[length];
        for (int i = 0; i < length; i++) {
            layouts[i] = typedArray.getResourceId(i, 0);
        }
        // Resource ids are copied into the int array first, so the TypedArray can be recycled
        // before returning.
        typedArray.recycle();
        return layouts;
    }

    /**
     * Returns null for a 0 id, which the page bind and the pager listener treat as no per-page
     * text. The result holds Strings, so the cast to String when the label is built holds.
     */
    private CharSequence[] loadStringArray(int stringArrayId) {
        if (stringArrayId == 0) {
            return null;
        }
        return context.getResources().getStringArray(stringArrayId);
    }

    /**
     * A fresh pager and adapter are made for every new root layout the preference is bound to.
     */
    private ViewPager2 createViewPager() {
        ViewPager2 viewPager = new ViewPager2(context);
        viewPager.setAdapter(new GalleryPageAdapter());
        viewPager.setOrientation(0);
        return viewPager;
    }

    /**
     * Only the line count is used: one line centers the text, two or more align it to the start.
     * It runs after each layout pass, so the gravity follows text changes once the view is laid
     * out again.
     */
    private static void updateGravity(TextView textView, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        textView.setGravity(textView.getLineCount() > 1 ? Gravity.START : Gravity.CENTER);
    }

    private void setTopMargin(View v, int dp) {
        // The margin is given in dp and turned into pixels. It is applied only when the view's
        // params are LinearLayout params, which holds for a child added to rootLayout; other
        // params leave the view unchanged.
        int px = DisplayUtils.dpToPx(context, dp);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearLayoutParams = ((LinearLayout.LayoutParams) layoutParams);
            linearLayoutParams.setMargins(0, px, 0, 0);
            v.setLayoutParams(linearLayoutParams);
        }
    }

    @Override
    public boolean isTouchAnimationEnabled() {
        return false;
    }

    /**
     * Stores the text so onBindViewHolder can apply it. Before binding, a detached TextView absorbs the update.
     * onBindViewHolder replaces it with the real view and applies the stored text. Empty text hides the view.
     */
    @Override
    public void setSummary(@Nullable CharSequence newSummary) {
        // The field is written first, so a later preference bind applies the new text even if the
        // view written here is replaced.
        summary = newSummary;
        if (externalSummary == null) {
            externalSummary = new TextView(context);
        }
        externalSummary.setVisibility(TextUtils.isEmpty(newSummary) ? View.GONE : View.VISIBLE);
        externalSummary.setText(newSummary);
    }

    /**
     * Same pattern as the summary: stored for onBindViewHolder, with a detached TextView until the real one is
     * bound.
     */
    @Override
    public void setTitle(@Nullable CharSequence newName) {
        // The field is written first, so the next preference bind to a new root applies the newest
        // title.
        title = newName;
        if (externalTitle == null) {
            externalTitle = new TextView(context);
        }
        externalTitle.setVisibility(TextUtils.isEmpty(newName) ? View.GONE : View.VISIBLE);
        externalTitle.setText(newName);
    }

    @Override
    public boolean isCardEnabled() {
        return cardEnabled;
    }

    public GalleryPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Miuix_Preference_GalleryPreference);
    }

    public GalleryPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflater = LayoutInflater.from(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GalleryPreference, defStyleAttr, defStyleRes);
        // 0 means no single layout; it is used only when the layout array is absent.
        galleryLayoutRes = a.getResourceId(R.styleable.GalleryPreference_galleryLayout, 0);
        cardEnabled = a.getBoolean(R.styleable.BasePreference_cardEnable, false);
        // Seeds the stored text from the base class values, so a bind shows them even if the
        // setters are never called.
        title = getTitle();
        summary = getSummary();
        int layoutArrayId = a.getResourceId(R.styleable.GalleryPreference_galleryLayoutArray, 0);
        int titleArrayId = a.getResourceId(R.styleable.GalleryPreference_galleryTitleArray, 0);
        int summaryArrayId = a.getResourceId(R.styleable.GalleryPreference_gallerySummaryArray, 0);
        // The array ids are read before recycling; the arrays themselves are loaded afterwards
        // through the resources.
        a.recycle();
        galleryLayouts = loadLayoutIds(layoutArrayId);
        titleArray = loadStringArray(titleArrayId);
        summaryArray = loadStringArray(summaryArrayId);
    }

    /**
     * Setup runs once per bound view: binding the same root layout again returns at once. From
     * then on, text changes reach the views only through the setters above.
     */
    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        if (rootLayout != null && rootLayout == holder.findViewById(R.id.miuix_gallery_preference_layout_root)) {
            // This view has already been set up by this instance.
            return;
        }
        // These lookups replace any detached TextViews the setters made, so later setter calls
        // reach the bound views.
        rootLayout = (LinearLayout) holder.findViewById(R.id.miuix_gallery_preference_layout_root);
        externalTitle = (TextView) holder.findViewById(R.id.miuix_gallery_preference_external_title);
        externalSummary = (TextView) holder.findViewById(R.id.miuix_gallery_preference_external_summary);
        attachLineCountListener(externalSummary);
        
        // Set only on the single-layout path; it is used below to hide the inflated layout from
        // accessibility.
        View view = null;
        if (galleryLayouts != null) {
            viewPager = createViewPager();
            // The per-page label listener is only registered if accessibility is on at this
            // setup.
            if (isAccessibilityEnabled()) {
                // Builds accessibilityLabel from the title and summary entries at the position
                // passed to c, and reads it out only while the row holds accessibility focus.
                viewPagerPageListener = new OriginalViewPager2.i_2() {
                    @Override
                    public void c(int position) {
                        super.c(position);
                        if (titleArray != null && position >= 0 && position < titleArray.length) {
                            accessibilityLabel = (String) titleArray[position];
                        }
                        if (summaryArray != null && position >= 0 && position < summaryArray.length) {
                            // The summary is appended after one space: "Light" and "Bright colors"
                            // give "Light Bright colors".
                            accessibilityLabel += " " + summaryArray[position];
                        }
                        if (rootLayout.isAccessibilityFocused()) {
                            rootLayout.announceForAccessibility(accessibilityLabel);
                        }
                    }
                };
                viewPager.g(viewPagerPageListener);
            }
            // The pager is inserted at index 0, ahead of the outer title and summary already in
            // the layout.
            rootLayout.addView(viewPager, 0);
            
            // Page indicator
            pageIndicator = new PageIndicator(context);
            // The indicator gets one dot per layout, taken from the adapter, so it matches the
            // page count.
            pageIndicator.setIndicatorCount(viewPager.getAdapter().getItemCount());
            pageIndicator.setOnPageChangeListener(new PageIndicator.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Tapping the indicator moves the pager to that page; the indicator's own
                    // position is then updated through indicatorPageListener.
                    viewPager.setCurrentItem(position);
                }
            });
            // The scroll listener is made once and registered on each new pager.
            if (indicatorPageListener == null) {
                // The listener reads the pageIndicator field each time b runs, so a reused
                // listener drives the indicator made by the latest bind.
                indicatorPageListener = new OriginalViewPager2.i_2() {
                    @Override
                    public void b(int position, float positionOffset, int positionOffsetPixels) {
                        super.b(position, positionOffset, positionOffsetPixels);
                        pageIndicator.setCurrentPosition(position);
                        pageIndicator.setCurrentPositionOffset(positionOffset);
                    }
                };
            }
            viewPager.g(indicatorPageListener);
            // Added last, the indicator sits below the pager and the outer texts.
            rootLayout.addView(pageIndicator);
            
        } else if (galleryLayoutRes != 0) {
            // Single-layout path: the layout goes in at index 0, above the outer texts.
            view = inflater.inflate(galleryLayoutRes, rootLayout, false);
            rootLayout.addView(view, 0);
        }
        
        // Empty text hides the view; non-empty text is set without touching visibility, so the
        // view keeps the visibility it has from its layout.
        if (TextUtils.isEmpty(title)) {
            externalTitle.setVisibility(View.GONE);
        } else {
            externalTitle.setText(title);
        }

        if (TextUtils.isEmpty(summary)) {
            externalSummary.setVisibility(View.GONE);
        } else {
            externalSummary.setText(summary);
        }
        // The margin is added only when no outer text and no per-page summary array exist.
        if (summaryArray == null && TextUtils.isEmpty(title) && TextUtils.isEmpty(summary) && pageIndicator != null) {
            // Give the page indicator a small top margin when no text is shown.
            setTopMargin(pageIndicator, 4);
        }
        // The label is joined from the outer views after their text has been set above. Both this
        // delegate and the page adapter's write to rootLayout, and whichever is set last is the
        // one in effect.
        if (isAccessibilityEnabled() && externalTitle.getVisibility() == View.VISIBLE) {
            rootLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            externalTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            externalSummary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // With a gallery, this label holds until the pager listener reports a position and
            // replaces it with that page's entries.
            accessibilityLabel = joinTexts(externalTitle, externalSummary);
            if (view != null) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            if (pageIndicator != null) {
                pageIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            ViewCompat.setAccessibilityDelegate(rootLayout, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
                        info.setClassName(SeekBar.class.getName());
                        info.setRoleDescription("\u200B");
                    }
                    info.setContentDescription(accessibilityLabel);
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(4096, null));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(8192, null));
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                }

                @Override
                public boolean performAccessibilityAction(@NonNull View host, int action, Bundle args) {
                    if (super.performAccessibilityAction(host, action, args)) {
                        return true;
                    }
                    switch (action) {
                        case 4096 -> {
                            // Same paging rule as the page delegate: 4096 calls j with the index
                            // one lower and stops at 0, and the action is consumed even when
                            // nothing moves.
                            if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                viewPager.j(viewPager.getCurrentItem() - 1, true);
                            }
                            return true;
                        }
                        case 8192 -> {
                            if (viewPager != null && viewPager.getAdapter() != null) {
                                int itemCount = viewPager.getAdapter().getItemCount();
                                // 8192 calls j with the index one higher and stops on the last
                                // page.
                                if (itemCount > 0 && viewPager.getCurrentItem() < itemCount - 1) {
                                    viewPager.j(viewPager.getCurrentItem() + 1, true);
                                }
                            }
                            return true;
                        }
                        default -> {
                            return false;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Each listener is passed to n and then dropped, so a later bind with a new root makes a
        // fresh indicator listener.
        if (viewPager != null && viewPagerPageListener != null) {
            viewPager.n(viewPagerPageListener);
            viewPagerPageListener = null;
        }
        if (viewPager != null && indicatorPageListener != null) {
            viewPager.n(indicatorPageListener);
            indicatorPageListener = null;
        }
    }
}

/*
 * Builds four custom views in a Robolectric activity, giving them XML attributes through
 * Robolectric's attribute set builder, and checks the aspect-ratio image view's measured sizes
 * under each fit mode and under an ancestor's width ratio, the tintable image view's color filter
 * per enabled state, the detaching recycler view's adapter after leaving its window, and the
 * sliding panel's duration attribute, which is read through reflection.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * setup drives the activity through its lifecycle, so views can be attached to a live window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each view gets a 600x400 bitmap and FIT_XY, so its drawable ratio is 3:2.
     */
    private AspectRatioImageView imageView(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFitsWidthOrHeightToTheImage() {
        // 600x400 image density-scaled by BitmapDrawable; the ratio 3:2 is what counts.
        AspectRatioImageView fitWidth = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        // Width fixed at 300 with height unspecified gives 300 / 1.5 = 200.
        fitWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(200, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitHeight = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height").build());
        // Height fixed at 200 with width at most 1000 gives 200 * 1.5 = 300.
        fitHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(200));
        assertEquals(300, fitHeight.getMeasuredWidth());
        assertEquals(200, fitHeight.getMeasuredHeight());

        AspectRatioImageView both = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        // With both fits in a 300x300 space the width holds and the height shrinks to 200.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestorsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.text1);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The middle layout puts one level between view and ancestor, so the ancestor is found by
        // id rather than as the direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.parentId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        middle.addView(view);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Width limited to 400 * 0.5 = 200, so the height follows 200 * 400 / 600.
        assertEquals(133, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the limit is skipped.
        ancestor.setId(android.R.id.text2);
        middle.removeView(view);
        activity.setContentView(view);
        // Same 300 width with no limit: 300 * 400 / 600 = 200.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsPerDrawableState() {
        // The tint attribute names a color state list, whose colors for enabled and not enabled
        // are read below as expectations.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        int enabled = activity.getResources().getColorStateList(R.color.abc_primary_text_material_light, null)
                .getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        int disabled = activity.getResources().getColorStateList(R.color.abc_primary_text_material_light, null)
                .getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        // A new view is enabled, so refreshing applies the enabled color.
        view.refreshDrawableState();
        // PorterDuffColorFilter equality compares color and mode.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // setEnabled refreshes drawable state itself, so the filter changes without another
        // refresh.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter, enough for the list to be laid out when attached.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removal from the window detaches the view, and the adapter is gone afterwards.
        assertNull(list.getAdapter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        // duration is private, so it is opened by reflection.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        SlidingPanel given = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(500, duration.getInt(given));
        // Without the attribute the field holds 300.
        assertEquals(300, duration.getInt(unset));
        assertEquals(View.VISIBLE, given.getVisibility());
    }
}

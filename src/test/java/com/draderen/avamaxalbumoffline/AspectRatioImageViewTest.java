/*
 * Checks how AspectRatioImageView measures itself around a drawable of 100 by 50 pixels. Each view
 * is built from an attribute set, then measured with exact specs, so any size that differs from
 * the spec comes from the view itself. One test derives one side from the other or fits both. The
 * other caps the available width through an ancestor found by id and a width ratio.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One started activity serves as the context for every view and as the window that holds the
     * ancestor chain.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        // The widthRatio attribute is only added along with parentId, so the plain views carry
        // nothing but the adjust flags.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attributes = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 intrinsic size makes every expected value easy to work out: height is half the
        // width, and width is twice the height.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so the measured size can differ from the requested one only if the
     * view's own measuring overrides it.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesOneSideFromTheOtherOrFitsBoth() {
        AspectRatioImageView heightFromWidth = view("height", null, null);
        // Width 300 gives height 300 / 2 = 150, even though 1000 is allowed.
        measure(heightFromWidth, 300, 1000);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = view("width", null, null);
        // Height 200 gives width 200 * 2 = 400, even though 1000 is allowed.
        measure(widthFromHeight, 1000, 200);
        assertEquals(400, widthFromHeight.getMeasuredWidth());
        assertEquals(200, widthFromHeight.getMeasuredHeight());

        AspectRatioImageView both = view("height|width", null, null);
        // In a 300 by 200 box, width 300 gives height 150, which fits under 200, while height 200
        // would need width 400. So the width decides.
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorFoundByIdCapsTheAvailableWidth() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.audio_download_notification);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // The 400 by 400 layout params give the ancestor its size once the layout runs.
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
        // The parentId attribute is given as an id reference string, which the attribute set
        // builder resolves against R.id.
        AspectRatioImageView view = view("height", "@id/audio_download_notification", "0.5");
        parent.addView(view);

        measure(view, 300, 1000);

        // 400 px at a ratio of 0.5 leaves 200 px, so the height is 100 px
        assertEquals(100, view.getMeasuredHeight());

        // With no ancestor of that id the walk ends at the window root, and nothing is capped
        AspectRatioImageView uncapped = view("height", "@id/audio_cache_notification", "0.5");
        // Added to the same parent as the capped view, so the only difference is an id that no
        // ancestor carries.
        parent.addView(uncapped);
        measure(uncapped, 300, 1000);
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}

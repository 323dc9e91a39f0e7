/*
 * Checks how AspectRatioImageView sizes itself under Robolectric, plus one setting that Glide
 * picks up. image builds the view from attributes and gives it a drawable with a fixed 200x100
 * intrinsic size. measure runs a single exact measure pass. frame nests the view in a FrameLayout
 * that carries the id the target attribute names. Each expected size is derived from the
 * drawable's 2:1 ratio, the padding and, where given, the ratio attribute applied to the frame.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioGlideTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Both specs are EXACTLY, so any measured size other than width by height comes from the
	 * view's own onMeasure.
	 */
	private static int[] measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	/**
	 * The 200x100 drawable fixes a 2:1 width-to-height ratio for every expected size. A
	 * heightRatio, when given, is added together with a target pointing at aspect_frame.
	 */
	private AspectRatioImageView image(String mode, String heightRatio) {
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		if (heightRatio != null) {
			attributes.addAttribute(R.attr.aspectRatioHeight, heightRatio).addAttribute(R.attr.aspectRatioTarget, "@id/aspect_frame");
		}
		AttributeSet set = attributes.build();
		AspectRatioImageView view = new AspectRatioImageView(context, set);
		view.setImageDrawable(new ColorDrawable(0) {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		});
		return view;
	}

	/**
	 * The frame's layout height is always 600 and its width comes from the caller. Its id matches
	 * the target that image sets.
	 */
	private static FrameLayout frame(View child, int layoutWidth, int childWidth, int childHeight) {
		FrameLayout frame = new FrameLayout(child.getContext());
		frame.setId(R.id.aspect_frame);
		frame.setLayoutParams(new ViewGroup.LayoutParams(layoutWidth, 600));
		frame.addView(child, new FrameLayout.LayoutParams(childWidth, childHeight));
		return frame;
	}

	@Test
	public void measuredInEachModeFromItsDrawable() {
		View layout = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, new FrameLayout(context), false);
		measure(layout, 400, 600);
		View example = layout.findViewById(R.id.aspect_image);
		assertEquals("300x300", example.getMeasuredWidth() + "x" + example.getMeasuredHeight());
		AspectRatioImageView heightFromWidth = image("heightFromWidth", null);
		heightFromWidth.setPadding(10, 5, 10, 5);
		// Padding is taken off before the ratio is applied: 300 minus 20 leaves 280 of content
		// width, half of that is 140, and adding 10 of vertical padding gives 150.
		int[] size = measure(heightFromWidth, 300, 1000);
		assertEquals("300x150", size[0] + "x" + size[1]);
		// Deriving width from height goes the other way: a height of 50 gives a width of 100.
		size = measure(image("widthFromHeight", null), 1000, 50);
		assertEquals("100x50", size[0] + "x" + size[1]);
		// With both modes set and a 300x300 space, the width is kept and the height is derived
		// from it.
		size = measure(image("heightFromWidth|widthFromHeight", null), 300, 300);
		assertEquals("300x150", size[0] + "x" + size[1]);
	}

	@Test
	public void withoutAnIntrinsicSizeImageViewMeasures() {
		AspectRatioImageView view = image("heightFromWidth", null);
		// A plain ColorDrawable reports no intrinsic size, so no ratio applies and the exact
		// 300x120 spec stands.
		view.setImageDrawable(new ColorDrawable(0xff000000));
		int[] size = measure(view, 300, 120);
		assertEquals("300x120", size[0] + "x" + size[1]);
	}

	@Test
	public void theNearestTargetAncestorCapsTheSpace() {
		AspectRatioImageView capped = image("heightFromWidth|widthFromHeight", "0.25");
		FrameLayout frame = frame(capped, 400, 400, 400);
		measure(frame, 400, 600);
		// Each expected height equals the ratio times the frame's 600 height, with the width at
		// twice that. A ratio of 0.25 gives 150 and 300.
		assertEquals("300x150", capped.getMeasuredWidth() + "x" + capped.getMeasuredHeight());
		AspectRatioImageView measured = image("heightFromWidth|widthFromHeight", "0.1");
		FrameLayout parent = frame(measured, ViewGroup.LayoutParams.MATCH_PARENT, 400, 400);
		measure(parent, 400, 600);
		// The second pass repeats identical specs, and the asserted size of 60 by 120 (0.1 times
		// 600, and double that) is read after both passes.
		measure(parent, 400, 600);
		assertEquals("120x60", measured.getMeasuredWidth() + "x" + measured.getMeasuredHeight());
		AspectRatioImageView untargeted = image("heightFromWidth", "0.25");
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(untargeted, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Idling the main looper lets the activity lay out. With no target in the tree, the
		// expected size is the 2:1 ratio applied to the 300 width alone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("300x150", untargeted.getWidth() + "x" + untargeted.getHeight());
	}

	@Test
	public void glideFindsTheModuleAndDecodesArgb8888() {
		Glide glide = Glide.get(context);
		// This reads Glide's private decodeFormat field by reflection, so the test depends on that
		// field's name.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}

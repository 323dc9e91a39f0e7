/*
 * Measures an ImageView so that one side follows the other through the drawable's intrinsic aspect
 * ratio, or so that both sides scale the drawable to fit. The constructor reads the mode bits, an
 * optional ancestor id and two ratios from XML attributes. onMeasure first takes the content space
 * from the measure specs minus padding. It then shrinks that space against the matching ancestor's
 * size, and finally hands fixed EXACTLY specs to the ImageView measurement.
 */
package com.renvafen.josadab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		// aspectMode is a bit set: bit 1 derives height from width, bit 2 derives width from
		// height, and the value 3 sets both, which fits the drawable inside both limits.
		heightFromWidth = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 1 ) == 1;
		widthFromHeight = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 2 ) == 2;
		// NO_ID means no target ancestor, so the size cap below is skipped.
		targetViewId = a.getResourceId( R.styleable.AspectRatioImageView_aspectRatioTarget, View.NO_ID );
		widthRatio = a.getFloat( R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f );
		heightRatio = a.getFloat( R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f );
		a.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		int hpadding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();
		double maxw = MeasureSpec.getSize( widthMeasureSpec ) - hpadding;
		double maxh = MeasureSpec.getSize( heightMeasureSpec ) - vpadding;
		// Limit the available size to a ratio of the target ancestor's size
		if ( targetViewId != View.NO_ID && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
			// Walks up the parents until one has the target id or a parent is not a View; only the
			// nearest match is used.
			for ( ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent() ) {
				View v = (View)vp;
				if ( v.getId() == targetViewId ) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if ( lp != null ) {
						// An explicit positive layout width wins over the measured width. For
						// example, lp.width 400, widthRatio 0.5 and hpadding 20 give w = 180.
						double w = ( lp.width > 0 ? lp.width : v.getMeasuredWidth() ) * widthRatio - hpadding;
						double h = ( lp.height > 0 ? lp.height * heightRatio - vpadding : v.getMeasuredHeight() * heightRatio - vpadding );
						// The cap can only shrink the space, and a result of zero or less is
						// ignored.
						if ( w > 0 && maxw > w ) maxw = w;
						if ( h > 0 && maxh > h ) maxh = h;
					}
					break;
				}
			}
		}
		Drawable d = getDrawable();
		if ( d != null ) {
			// For example, a 200x100 drawable with maxw 300 and maxh 100 gives scales 1.5 and 1.0,
			// so the smaller scale 1.0 yields 200x100 plus padding; the +0.5 rounds to the nearest
			// pixel.
			if ( heightFromWidth && widthFromHeight ) {
				double widthIntrinsic = d.getIntrinsicWidth();
				double heightIntrinsic = d.getIntrinsicHeight();
				if ( widthIntrinsic > 0 && heightIntrinsic > 0 ) {
					// Math.abs keeps the scale non-negative when padding exceeds the spec size.
					double widthScale = Math.abs( maxw / widthIntrinsic );
					double heightScale = Math.abs( maxh / heightIntrinsic );
					double scale = Math.min( widthScale, heightScale );
					int w = (int)( widthIntrinsic * scale + 0.5 ) + hpadding;
					int h = (int)( heightIntrinsic * scale + 0.5 ) + vpadding;
					super.onMeasure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY ) );
				} else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else if ( heightFromWidth ) {
				double widthIntrinsic = d.getIntrinsicWidth();
				if ( widthIntrinsic > 0 ) {
					double heightIntrinsic = d.getIntrinsicHeight();
					// The width spec passes through unchanged and only the height is forced. For
					// example, maxw 300 with a 200x100 drawable gives h = 150 + vpadding.
					int h = (int)( 0.5 + maxw * heightIntrinsic / widthIntrinsic ) + vpadding;
					super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY ) );
				} else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else if ( widthFromHeight ) {
				double heightIntrinsic = d.getIntrinsicHeight();
				if ( heightIntrinsic > 0 ) {
					double widthIntrinsic = d.getIntrinsicWidth();
					int w = (int)( 0.5 + maxh * widthIntrinsic / heightIntrinsic ) + hpadding;
					super.onMeasure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), heightMeasureSpec );
				} else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			} else {
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
		} else {
			// Without a drawable there is no ratio to apply, so default measurement is used.
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
	}
}

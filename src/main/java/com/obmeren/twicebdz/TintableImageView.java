/*
 * An ImageView that tints its drawable with a color filter chosen from a ColorStateList. The list
 * comes from the tint attribute during construction. The color is applied again whenever the
 * drawable state changes, but only if the list has different colors for different states.
 */
package com.obmeren.twicebdz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initTint(context, attrs, defStyleAttr);
	}
	
	private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
		// If a resource cannot be found, the tint is left unset and the image is drawn without a
		// filter.
		try {
			// With a null context, tintList stays null, so applyTint and drawableStateChanged do
			// nothing.
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// A color state list resource is preferred, otherwise the attribute is read as a plain color
				int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				this.tintList = id != 0 ? AppCompatResources.getColorStateList(context, id) : a.getColorStateList(R.styleable.TintableImageView_tint);
				a.recycle();
				this.applyTint();
			}
		} catch (Resources.NotFoundException ignore) {}
	}
	
	private void applyTint() {
		if (this.tintList != null) {
			// Picks the color for the current drawable state, or transparent when no state matches.
			this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT), this.tintMode);
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// The superclass constructor can call this before initTint has run, so the null check is
		// needed. A list that is not stateful has one color for every state, so it is not applied
		// again.
		if (this.tintList != null && this.tintList.isStateful()) {
			this.applyTint();
		}
	}
}

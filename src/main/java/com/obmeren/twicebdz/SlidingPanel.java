/*
 * A LinearLayout subclass that reads an animation duration from its XML attributes and loads a
 * fade animation when it is built. The duration is 300 unless the layout sets the duration
 * attribute. visibilityListener sets the view to GONE when an animation it listens to ends.
 * SavedState carries one extra int through a Parcel after the base view state.
 */
package com.obmeren.twicebdz;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * The extra int is written after the superclass state, and the Parcel constructor reads it
	 * back in that same order.
	 */
	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			// This must come after super(in), because writeToParcel writes savedValue only after
			// the superclass data.
			this.savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.savedValue);
		}
	}
	
	private int duration = 300;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// If the attribute is unset, the value falls back to 300, the same as the field default.
		this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		// The value is read before recycle, since a recycled TypedArray must not be read again.
		a.recycle();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	// Hides the panel once the animation has finished
	Animation.AnimationListener visibilityListener = new Animation.AnimationListener() {
		public void onAnimationEnd (Animation a) {
			// GONE also removes the panel from layout, so nearby views take up its space.
			setVisibility(View.GONE);
		}
		public void onAnimationStart (Animation a) {}
		public void onAnimationRepeat (Animation a) {}
	};
}

/*
 * Lets property animators drive a view's layout height: get reads LayoutParams.height, and set
 * writes it and then requests layout so the new height takes effect.
 */
package com.branovel.branovel.anim;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

public class HeightProperty extends Property<View, Integer> {
	public HeightProperty(String name) {
		super(Integer.class, name);
	}

	public Integer getHeight(View object) {
		ViewGroup.LayoutParams params = object.getLayoutParams();
		return params.height;
	}

	public void setHeight(View object, Integer value) {
		ViewGroup.LayoutParams params = object.getLayoutParams();
		params.height = value;
		object.requestLayout();
	}

	@Override
	public Integer get(View object) {
		return getHeight(object);
	}

	@Override
	public void set(View object, Integer value) {
		setHeight(object, value);
	}
}

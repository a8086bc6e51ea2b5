package com.galmelio;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, from the size the layout gives, until its text fits its
 * width on one line.
 */
public class AutoResizeTextView extends TextView
{
	private static final float MIN_TEXT_SIZE = 6;

	private final float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0)
			return;

		// Each layout starts again from the layout's size, so a recycled cell with a shorter
		// title grows back.
		TextPaint paint = new TextPaint(getPaint());
		String text = getText().toString();
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > width)
		{
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}

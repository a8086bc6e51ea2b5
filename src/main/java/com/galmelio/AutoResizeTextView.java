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
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	private void fitText(int viewWidth)
	{
		int width = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0)
			return;

		// Each fit starts again from the layout's size, so a recycled cell with a shorter title
		// grows back.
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

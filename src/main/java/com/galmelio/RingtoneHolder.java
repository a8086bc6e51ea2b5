/*
 * Caches a grid cell's child views so recycled cells skip lookups.
 */
package com.galmelio;

import android.widget.ImageView;

class RingtoneHolder
{
	AutoResizeTextView txtTitle;
	ImageView imageItem;
	ImageView imageItemHover;
}

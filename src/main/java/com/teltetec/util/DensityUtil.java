/*
 * Converts dp to pixels with the display density, adding 0.5 before the int cast to round to the
 * nearest pixel.
 */
package com.teltetec.util;

import android.content.Context;

public class DensityUtil {  
	
	public static int dipToPx(Context context, double dipValue){
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5);
	}
	
}

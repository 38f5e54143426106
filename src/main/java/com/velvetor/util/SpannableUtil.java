/*
 * Turns a string into a SpannableString whose fifth character (index 4) is drawn at 0.8 size as a
 * superscript; a string shorter than five characters makes setSpan throw.
 */
package com.velvetor.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

// 第5个字符缩小并上标显示
public class SpannableUtil {
	public static SpannableString span(String string){
		SpannableString msp = new SpannableString(string);
		msp.setSpan(new RelativeSizeSpan(0.8f),4,5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new SuperscriptSpan(), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return msp;
	}
}

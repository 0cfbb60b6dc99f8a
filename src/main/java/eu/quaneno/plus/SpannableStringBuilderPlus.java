/*
 * Appends text and applies one span to just that appended range in one call, returning this
 * builder for chaining.
 */
package eu.quaneno.plus;

import android.text.SpannableStringBuilder;

public class SpannableStringBuilderPlus extends SpannableStringBuilder {

	@Override
	public SpannableStringBuilderPlus append(CharSequence text, Object span, int flags){
		// Captured before appending, so the span starts at the new text; e.g. length 3 plus "ab"
		// spans 3 to 5.
		int length = length();
		this.append(text);
		this.setSpan(span, length, length(), flags);
		return this;
	}

}

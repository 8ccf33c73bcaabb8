package brisabex.tools;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets an edit through only when the resulting text matches the regex, or can still grow into a
 * match by typing more.
 */
public class PartialRegexInputFilter implements InputFilter {
	private Pattern m_pattern;

	public PartialRegexInputFilter(String regex)
	{
		m_pattern = Pattern.compile(regex);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		Matcher m = m_pattern.matcher(text);
		// hitEnd: the match failed only because the input ran out, so more input may complete it.
		if (m.matches() || m.hitEnd())
			return null;
		return "";
	}
}

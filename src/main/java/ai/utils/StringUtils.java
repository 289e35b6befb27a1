/*
 * Static helpers that turn free text into BOOLEAN MODE full-text query strings and plain word
 * lists. Parenthesised groups mark units of text: splitByParenthese pulls them out,
 * parenthese2Plus makes each one a required +term, and lengthAsPlain counts each group as one
 * character. The bracket converters swap round and square brackets one for one.
 */
package ai.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Matches only innermost groups with no parentheses inside, so "((x))" yields x once, and
	 * lengthAsPlain gives 3 for it.
	 */
	private static final Pattern PARENTHESE = Pattern.compile("\\(([^()]*)\\)");

	/**
	 * 去掉 BOOLEAN MODE 全文搜索中的运算符（+ - < > ~ * " @），其余不变
	 */
	public static String escapeFTS(String text) {
		// null passes through unchanged; each operator becomes a space, so "+a-b" gives " a b".
		return text == null ? null : text.replaceAll("[+\\-<>~*\"@]", " ");
	}

	/**
	 * "(12)(34)" → "+12 +34"，没有括号时每个词都必须出现；quoted 为真时各部分加引号
	 */
	public static String parenthese2Plus(String text, boolean quoted) {
		List<String> parts = splitByParenthese(text);
		// Example: "(12)(34)" with quoted true gives +"12" +"34". Without groups, "a b a" gives
		// "+a +b", because the word set drops repeats.
		if (parts.isEmpty())
			parts = new ArrayList<String>(splitToWords(text));
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Empty groups such as "()" are skipped, so no bare "+" is written.
			if (part.isBlank())
				continue;
			sb.append(sb.length() == 0 ? "+" : " +");
			sb.append(quoted ? "\"" + part + "\"" : part);
		}
		return sb.toString();
	}

	/**
	 * 纯文本长度：每个括号组 "(…)" 计为一个字符
	 */
	public static int lengthAsPlain(String text) {
		// Example: "ab(cd)e" becomes "ab_e", so the result is 4.
		return PARENTHESE.matcher(text).replaceAll("_").length();
	}

	public static String parenthese2SquareBrackets(String text) {
		return text.replace('(', '[').replace(')', ']');
	}

	public static String square2parentheseBrackets(String text) {
		return text.replace('[', '(').replace(']', ')');
	}

	/**
	 * 只保留文字、数字与空白，空白合并；长度小于 minLength 的拉丁词（如 a、of）去掉，中文词保留
	 */
	public static String toPureText(String text, int minLength) {
		StringBuilder sb = new StringBuilder();
		for (String word : text.replaceAll("[^\\p{L}\\p{N}\\s]", " ").trim().split("\\s+")) { // 重复的词保留
			// Example: "a cat's 猫" with minLength 2 becomes "cat 猫", because the apostrophe splits
			// off "s", and "a" and "s" are ASCII words shorter than 2.
			if (word.length() >= minLength || !word.matches("\\p{ASCII}+"))
				sb.append(sb.length() == 0 ? "" : " ").append(word);
		}
		return sb.toString();
	}

	public static Set<String> splitToWords(String text) {
		Set<String> result = new LinkedHashSet<String>();
		for (String word : text.trim().split("\\s+"))
			if (!word.isEmpty())
				result.add(word);
		return result;
	}

	public static String intCollection2Str(Collection<Integer> ids) {
		// The commas in StrUtil.joinSQLInStr's output become spaces.
		return StrUtil.joinSQLInStr(ids).replace(',', ' ');
	}

	public static List<String> splitByParenthese(String text) {
		List<String> result = new ArrayList<String>();
		Matcher m = PARENTHESE.matcher(text);
		while (m.find())
			result.add(m.group(1));
		return result;
	}
}

/*
 * Static string helpers: blank checks, regex format checks for email, decimal digits and hex
 * digits, an http/https prefix test, joining up to seven strings with a delimiter while skipping
 * empty parts, whitespace stripping, and inserting a decimal point into a digit string. Every
 * format check calls isBlank first, so null or whitespace-only input returns false before any
 * regex or substring runs.
 */
package common.util;

public class StringFactory {
	/**
	 * 判断 cs 是否为空，即：null, ""，若由空白字符组成，也返回true
	 * 
	 * @param cs
	 * @return if cs is empty, return true
	 */
	public static boolean isBlank(CharSequence cs) {
		int strLen;
		// strLen is assigned inside the condition, and only when cs is non-null, so the loop below
		// can use it safely.
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static String LocationE6ToLocationE1(String E6) {
		// Inserts a point before the last six characters, e.g. "31234567" gives "31.234567".
		// Exactly six characters gives ".123456"; fewer than six makes substring throw
		// StringIndexOutOfBoundsException.
		return E6.substring(0, E6.length()-6) + "." + E6.substring(E6.length()-6);
	}
	
	/**
	 * isEmail方法检测email格式，为空或格式错误时返回false
	 * @param originalEmail 需要检测的email串
	 * @return 是否为合法的email
	 */
	public static boolean isEmail(String originalEmail) {
		if(isBlank(originalEmail))
			return false;
		
		String match = "[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+";
		return originalEmail.matches(match);				
	}
	
	public static boolean isNumber(String originalNumber){
		if(isBlank(originalNumber))
			return false;
		
		String match = "[0-9]+";
		return originalNumber.matches(match);
	}
	
	public static boolean isOx(String originalNumber){
		if(isBlank(originalNumber))
			return false;
		
		String match = "[0-9a-fA-F]+";
		return originalNumber.matches(match);
	}

	public static boolean isHttpUrl(String url) {
		if (StringFactory.isBlank(url))
			return false;

		boolean isHttpUrl = false;
		try {
			// Input shorter than 7 or 8 characters makes substring throw. The exception is
			// swallowed, and the method returns false for such strings.
			isHttpUrl = url.substring(0, 7).equalsIgnoreCase("http://");
			if (!isHttpUrl)
				isHttpUrl = url.substring(0, 8).equalsIgnoreCase("https://");
		} catch (Exception e) {
		}

		return isHttpUrl;
	}
	
	/**
	 * Null and "" both count as empty. ("a", "b", "-") gives "a-b", ("a", null, "-") gives "a",
	 * and two empty inputs give null, not "".
	 */
	public static String CombineString(String string1, String string2, String dil) {
		String StringResult = null;
		if(string1 == null || string1.equals("")) {
			if(string2 != null && !string2.equals("")) {
				StringResult = string2;
			}
		}
		else {
			StringResult = string1;
			if(string2 != null && !string2.equals("")) {
				StringResult = StringResult + dil + string2;
			}
		}
		return StringResult;
	}
	
	/**
	 * Each larger overload folds one more string into the previous result. A null partial result
	 * is treated as empty, so ("", "x", "", "y", ",") gives "x,y" with no stray delimiters.
	 */
	public static String CombineString(String string1, String string2, String string3, String dil) {
		
		String StringResult1 = CombineString(string1, string2, dil);
		
		String StringResult = CombineString(StringResult1, string3, dil);
		
		return StringResult;
	}
	
	public static String CombineString(String string1, String string2, String string3, String string4, String dil) {
		
		String StringResult = CombineString(string1, string2, string3, dil);
		
		String StringResult1 = CombineString(StringResult, string4, dil);
		
		return StringResult1;
	}
	
	public static String CombineString(String string1, String string2, String string3, String string4, String string5, String dil) {
		
		String StringResult = CombineString(string1, string2, string3, string4, dil);
		
		String StringResult1 = CombineString(StringResult, string5, dil);
		
		return StringResult1;
	}

	public static String CombineString(String string1, String string2, String string3, String string4, String string5, String string6, String dil) {
		
		String StringResult = CombineString(string1, string2, string3, string4, string5, dil);
		
		String StringResult1 = CombineString(StringResult, string6, dil);
		
		return StringResult1;
	}
	
	public static String CombineString(String string1, String string2, String string3, String string4, String string5, String string6, String string7, String dil) {
		
		String StringResult = CombineString(string1, string2, string3, string4, string5, string6, dil);
		
		String StringResult1 = CombineString(StringResult, string7, dil);
		
		return StringResult1;
	}
	
	public static String ReplaceBlank(String str) { 
	    String atr = null;  
	    if (str != null)  
	    {    
	        // \s already covers tabs, carriage returns and newlines, so every whitespace character
	        // is removed; "a b\tc" becomes "abc". Null input returns null.
	        atr = str.replaceAll("\\s*|\t|\r|\n","");    
	    }    
	    return atr;  
	}
}

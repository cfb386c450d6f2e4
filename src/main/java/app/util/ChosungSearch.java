package app.util;

public class ChosungSearch 
{
	
	private final static char[] consonants = {
		0x3131,0x3132,0x3134,0x3137,0x3138 // ㄱㄲㄴㄷㄸ
		,0x3139,0x3141,0x3142,0x3143,0x3145 // ㄹㅁㅂㅃㅅ
		,0x3146,0x3147,0x3148,0x3149,0x314a // ㅆㅇㅈㅉㅊ
		,0x314b,0x314c,0x314d,0x314e // ㅋㅌㅍㅎ
	};

	// initial consonant of a precomposed Hangul syllable (21 vowels * 28 finals per initial)
	private static char getConsonant(char hangul){
		int uniVal = hangul - 0xAC00;
		// Drops the final index, then divides by 21 vowels. Example: '한' is 0xD55C, giving 10588;
		// 10588-4=10584, /28=378, /21=18, which is ㅎ. Only syllables in 0xAC00..0xD7A3 may reach
		// here, as anything beyond would overflow the 19-entry table.
		int cho   = ((uniVal - (uniVal%28))/28)/21;
		
		return consonants[cho];
	}
	
	private static boolean isHangul(char hangul){
		return 0xAC00 <= hangul && hangul <= 0xD7A3;
	}
	
	private static boolean isConsonant(char c){
		for (char ch : consonants) {
			if(ch == c) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean matchesChosung(String text, String search) 
	{
		// Negative when the search is longer than the text; an empty search matches any text,
		// including empty.
		int maxBeginIndex = text.length() - search.length();
		int searchTotalLength = search.length();
		if(maxBeginIndex < 0) {
			return false;
		}
		
		for (int searchBeginIndex = 0; searchBeginIndex <= maxBeginIndex; ++searchBeginIndex) 
		{
			int searchOffset = 0;
			for (; searchOffset < searchTotalLength; ++searchOffset) 
			{
				if(isConsonant(search.charAt(searchOffset))){
					// A consonant in the search matches the initial of a Hangul syllable in the
					// text; for any other text char it falls through to the exact comparison
					// below.
					if(isHangul(text.charAt(searchBeginIndex+searchOffset)) ){
						if(getConsonant(text.charAt(searchBeginIndex+searchOffset)) == search.charAt(searchOffset)){
							continue;
						}else{
							break;
						}
					}
				}
				
				if(text.charAt(searchBeginIndex + searchOffset) != search.charAt(searchOffset)) {
					break;
				}
			}
			
			if(searchOffset == searchTotalLength) {
				return true;
			}
		}
		return false;
	}
}

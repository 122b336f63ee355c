/*
 * Normalizes Japanese text for uniform matching: it lower-cases the input, then walks it one
 * character at a time and appends a rewritten character to a new buffer. Full-width Latin letters
 * and digits become ASCII, half-width kana become hiragana, and characters in a fixed code range
 * are shifted by 96 into the range the hiragana table covers. Small and voiced hiragana are then
 * folded to their plain base form through sHirakanaMap. The four static tables are filled once at
 * class load and are only read afterwards, by convertString.
 */
package com.sonyericsson.album.faceeditor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * JapaneseUtils is class include the function
 * which convert japanese text to uniform style.
 */
public class JapaneseUtils {

    /**
     * Every member is static, so no instance is ever needed.
     */
    private JapaneseUtils() {
    }

    /**
     * Maps half-width base characters that can take the 'ﾞ' mark to plain hiragana; the values are
     * the unvoiced forms, so pairing a base with its mark also drops the voicing.
     */
    private static final Map<Character, Character> sVoisedSoundMarkMap = new HashMap<Character, Character>();

    /**
     * The same idea for the 'ﾟ' mark; its five keys are also keys of the voiced table, so both
     * marks fold 'ﾊ' to 'は'.
     */
    private static final Map<Character, Character> sSemivoicedSoundMarkMap = new HashMap<Character, Character>();

    /**
     * Folds small hiragana and voiced or semi-voiced hiragana onto their plain base, for example
     * 'が' and 'ゃ' to 'か' and 'や'; convertString applies it both to shifted characters and to
     * characters already in the hiragana range.
     */
    private static final Map<Character, Character> sHirakanaMap = new HashMap<Character, Character>();

    /**
     * Half-width kana to hiragana, plus the half-width prolonged mark 'ｰ' to 'ー'; small half-width
     * forms map straight to the large hiragana.
     */
    private static final Map<Character, Character> sHalfWidthToFullWidthOfHirakanaMap = new HashMap<Character, Character>();

    static {
        sVoisedSoundMarkMap.put('ｶ', 'か');
        sVoisedSoundMarkMap.put('ｷ', 'き');
        sVoisedSoundMarkMap.put('ｸ', 'く');
        sVoisedSoundMarkMap.put('ｹ', 'け');
        sVoisedSoundMarkMap.put('ｺ', 'こ');
        sVoisedSoundMarkMap.put('ｻ', 'さ');
        sVoisedSoundMarkMap.put('ｼ', 'し');
        sVoisedSoundMarkMap.put('ｽ', 'す');
        sVoisedSoundMarkMap.put('ｾ', 'せ');
        sVoisedSoundMarkMap.put('ｿ', 'そ');
        sVoisedSoundMarkMap.put('ﾀ', 'た');
        sVoisedSoundMarkMap.put('ﾁ', 'ち');
        sVoisedSoundMarkMap.put('ﾂ', 'つ');
        sVoisedSoundMarkMap.put('ﾃ', 'て');
        sVoisedSoundMarkMap.put('ﾄ', 'と');
        sVoisedSoundMarkMap.put('ﾊ', 'は');
        sVoisedSoundMarkMap.put('ﾋ', 'ひ');
        sVoisedSoundMarkMap.put('ﾌ', 'ふ');
        sVoisedSoundMarkMap.put('ﾍ', 'へ');
        sVoisedSoundMarkMap.put('ﾎ', 'ほ');
        sVoisedSoundMarkMap.put('ｳ', 'う');
    }

    static {
        sSemivoicedSoundMarkMap.put('ﾊ', 'は');
        sSemivoicedSoundMarkMap.put('ﾋ', 'ひ');
        sSemivoicedSoundMarkMap.put('ﾌ', 'ふ');
        sSemivoicedSoundMarkMap.put('ﾍ', 'へ');
        sSemivoicedSoundMarkMap.put('ﾎ', 'ほ');
    }

    static {
        sHirakanaMap.put('ぁ', 'あ');
        sHirakanaMap.put('ぃ', 'い');
        sHirakanaMap.put('ぅ', 'う');
        sHirakanaMap.put('ぇ', 'え');
        sHirakanaMap.put('ぉ', 'お');
        sHirakanaMap.put('っ', 'つ');
        sHirakanaMap.put('ゃ', 'や');
        sHirakanaMap.put('ゅ', 'ゆ');
        sHirakanaMap.put('ょ', 'よ');
        sHirakanaMap.put('ゎ', 'わ');
        sHirakanaMap.put('が', 'か');
        sHirakanaMap.put('ぎ', 'き');
        sHirakanaMap.put('ぐ', 'く');
        sHirakanaMap.put('げ', 'け');
        sHirakanaMap.put('ご', 'こ');
        sHirakanaMap.put('ざ', 'さ');
        sHirakanaMap.put('じ', 'し');
        sHirakanaMap.put('ず', 'す');
        sHirakanaMap.put('ぜ', 'せ');
        sHirakanaMap.put('ぞ', 'そ');
        sHirakanaMap.put('だ', 'た');
        sHirakanaMap.put('ぢ', 'ち');
        sHirakanaMap.put('づ', 'つ');
        sHirakanaMap.put('で', 'て');
        sHirakanaMap.put('ど', 'と');
        sHirakanaMap.put('ば', 'は');
        sHirakanaMap.put('ぱ', 'は');
        sHirakanaMap.put('び', 'ひ');
        sHirakanaMap.put('ぴ', 'ひ');
        sHirakanaMap.put('ぶ', 'ふ');
        sHirakanaMap.put('ぷ', 'ふ');
        sHirakanaMap.put('べ', 'へ');
        sHirakanaMap.put('ぺ', 'へ');
        sHirakanaMap.put('ぼ', 'ほ');
        sHirakanaMap.put('ぽ', 'ほ');
        sHirakanaMap.put('ゔ', 'う');
    }

    static {
        sHalfWidthToFullWidthOfHirakanaMap.put('ｦ', 'を');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｧ', 'あ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｨ', 'い');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｩ', 'う');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｪ', 'え');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｫ', 'お');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｬ', 'や');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｭ', 'ゆ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｮ', 'よ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｯ', 'つ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｰ', 'ー');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｱ', 'あ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｲ', 'い');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｳ', 'う');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｴ', 'え');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｵ', 'お');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｶ', 'か');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｷ', 'き');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｸ', 'く');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｹ', 'け');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｺ', 'こ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｻ', 'さ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｼ', 'し');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｽ', 'す');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｾ', 'せ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ｿ', 'そ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾀ', 'た');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾁ', 'ち');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾂ', 'つ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾃ', 'て');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾄ', 'と');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾅ', 'な');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾆ', 'に');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾇ', 'ぬ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾈ', 'ね');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾉ', 'の');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾊ', 'は');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾋ', 'ひ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾌ', 'ふ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾍ', 'へ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾎ', 'ほ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾏ', 'ま');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾐ', 'み');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾑ', 'む');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾒ', 'め');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾓ', 'も');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾔ', 'や');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾕ', 'ゆ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾖ', 'よ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾗ', 'ら');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾘ', 'り');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾙ', 'る');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾚ', 'れ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾛ', 'ろ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾜ', 'わ');
        sHalfWidthToFullWidthOfHirakanaMap.put('ﾝ', 'ん');
    }

    /**
     * Convert the text to standard japanese style.
     * @param text the text to be converted
     * @return the text in standard style
     */
    static public String convertString(String text) {
        // A null text throws a NullPointerException here. Java's case mapping also lowers
        // full-width capitals, so they reach the full-width 'ａ'..'ｚ' branch below.
        String lowerCaseText = text.toLowerCase();
        StringBuffer oldText = new StringBuffer(lowerCaseText);
        StringBuffer newText = new StringBuffer();
        for (int i = 0; i < oldText.length(); i++) {
            int characterUnicode = (int)oldText.charAt(i);
            // Characters with these two codes are never appended, even when no earlier character
            // was folded with them.
            if (characterUnicode == 65438 || characterUnicode == 65439) {
                continue;
            }
            // The look-ahead is guarded so that the last character, which has no successor, is
            // left alone. For example, in "ｶﾞ" the 'ｶ' sees 'ﾞ' next, becomes 'か' and is appended
            // as 'か', because 'か' is not a key of sHirakanaMap.
            if (i < (oldText.length() - 1)) {
                char tempcharacter = oldText.charAt(i + 1);
                if (tempcharacter == 'ﾞ' && sVoisedSoundMarkMap.containsKey((char)characterUnicode)) {
                    // Only the current character is replaced here; the mark that follows is
                    // handled in its own iteration.
                    characterUnicode =
                            (int)sVoisedSoundMarkMap.get((char)characterUnicode);
                } else if (tempcharacter == 'ﾟ'
                        && sSemivoicedSoundMarkMap.containsKey((char)characterUnicode)) {
                    characterUnicode =
                            (int)sSemivoicedSoundMarkMap.get((char)characterUnicode);
                }
            }
            // Full-width lower-case letters become ASCII by keeping their offset from 'ａ'; for
            // example, 'ｃ' is two past 'ａ' and becomes 'c'.
            if (characterUnicode >= (int)'ａ' && characterUnicode <= (int)'ｚ') {
                characterUnicode = (char)((char)characterUnicode - 'ａ' + 'a');
                newText.append((char)characterUnicode);
            } else if (characterUnicode >= 12449 && characterUnicode <= 12532) {
                // Subtracting 12449 and adding 12353 moves the character down by 96, so 12449
                // becomes 12353 and 12532 becomes 12436. The result then falls inside the range
                // that the later hiragana branch checks, and sHirakanaMap folds it further when it
                // is a key.
                characterUnicode = characterUnicode - 12449 + 12353;
                if (sHirakanaMap.containsKey((char)characterUnicode)) {
                    characterUnicode = (int)sHirakanaMap.get((char)characterUnicode);
                }
                newText.append((char)characterUnicode);
            } else if (characterUnicode >= (int)'０' && characterUnicode <= (int)'９') {
                // Full-width digits become ASCII digits by their offset from '０'.
                newText.append((char)(characterUnicode - (int)'０' + (int)'0'));
            } else if (characterUnicode >= (int)'ｦ' && characterUnicode <= 65437
                    && sHalfWidthToFullWidthOfHirakanaMap.containsKey((char)characterUnicode)) {
                // Only keys of the half-width table are converted here; a character in this range
                // without an entry goes on to the later branches and, unless it falls in the
                // hiragana range, is appended unchanged.
                newText.append(sHalfWidthToFullWidthOfHirakanaMap.get((char)characterUnicode));
            } else if (characterUnicode >= 12353 && characterUnicode <= 12436) {
                // Hiragana that is not a key of sHirakanaMap, such as 'か', is kept as it is.
                if (sHirakanaMap.containsKey((char)characterUnicode)) {
                    characterUnicode = (int)sHirakanaMap.get((char)characterUnicode);
                }
                newText.append((char)characterUnicode);
            } else {
                // Every other character, including ASCII and kanji, is copied through unchanged.
                newText.append((char)characterUnicode);
            }
        }
        // The result can be shorter than the input, because the skipped characters add nothing,
        // but it is never longer, since each kept character adds exactly one.
        return newText.toString();
    }
}

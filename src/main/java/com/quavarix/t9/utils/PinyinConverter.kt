/*
 * Turns a label into toneless pinyin syllables, one lowercased single-element array per syllable.
 */
package com.quavarix.t9.utils

import com.github.stuxuhai.jpinyin.PinyinFormat
import com.github.stuxuhai.jpinyin.PinyinHelper
import java.util.Locale

class PinyinConverter {

    fun toPinYin(input: String): ArrayList<Array<String>> {
        val list = ArrayList<Array<String>>()
        val result = PinyinHelper.convertToPinyinString(input, "|", PinyinFormat.WITHOUT_TONE)
        // "|" separates syllables, so "wei|xin" yields ["wei"] and ["xin"]; trailing empty pieces
        // are dropped.
        val strArray = result.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (str in strArray) {
            val match =
                arrayOf(str.lowercase(Locale.getDefault()))
            list.add(match)
        }
        return list
    }
}

package ru.dalnoto.prokat.utils

import java.security.MessageDigest

object StringUtils {
    /**
     * Hex MD5 of the text, in lower case.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        return digest.joinToString("") { String.format("%02x", it) }
    }
}

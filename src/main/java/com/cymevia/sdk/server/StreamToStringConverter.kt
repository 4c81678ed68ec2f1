package com.cymevia.sdk.server

import java.io.BufferedInputStream
import java.nio.charset.Charset

object StreamToStringConverter {

  /**
   * Reads the whole stream as text, in the given charset or UTF-8; with keepLineBreaks false the
   * lines are joined without their line breaks. The stream is closed.
   */
  fun readStream(inputStream: BufferedInputStream, charsetName: String?, keepLineBreaks: Boolean): String {
    // An unknown charset name throws here, before the stream is read, so it is then left open.
    val charset = if (charsetName != null) Charset.forName(charsetName) else Charsets.UTF_8
    // readLines drops "\r\n" and "\n" alike and loses a final break: "a\r\nb\n" gives "a\nb", or
    // "ab" without keepLineBreaks.
    return inputStream.bufferedReader(charset).use { reader ->
      reader.readLines().joinToString(if (keepLineBreaks) "\n" else "")
    }
  }
}

/*
 * Reads an Android-style string resource XML file and returns a map from each string element's
 * name attribute to its text. An XmlPullParser walks the events from the start, reads each string
 * start tag with nextText, and stops at END_DOCUMENT. IO and parse errors pass on to the caller,
 * and the finally block closes the file stream either way.
 */
package com.garlenex.fourSecure.utils.localization

import java.io.File
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class LocalizationFileParser {

  companion object {

    private val TAG: String = LocalizationFileParser::class.java.simpleName

    @JvmStatic
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(file: File): Map<String, String> {
      val inStream: InputStream = file.inputStream()

      val textMap = mutableMapOf<String, String>()

      try {

      val pullParserFactory: XmlPullParserFactory = XmlPullParserFactory.newInstance()

      val parser: XmlPullParser = pullParserFactory.newPullParser()

      // A null encoding lets the parser detect the encoding from the document.
      parser.setInput(inStream, null)

      var parsing = true

      var eventType: Int = parser.eventType

      while (parsing) {
        when (eventType) {
          XmlPullParser.START_TAG -> {
            if (parser.name == "string") {
              val key: String = parser.getAttributeValue(null, "name")
              // nextText reads through the matching end tag. A repeated name overwrites the
              // earlier value, so the last one wins.
              val value: String = parser.nextText()
              textMap[key] = value
            }
          }
          XmlPullParser.END_DOCUMENT -> {
            parsing = false
          }
        }
        if (parsing) {
          eventType = parser.next()
        }
      }

      } finally {
        inStream.close()
      }

      return textMap
    }
  }
}

/*
 * Checks that LocalizationFileParser turns a strings XML file into a map from names to texts.
 */
package com.garlenex.fourSecure.utils.localization

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationFileParserTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun downloadedStringsFileBecomesATextMapWhereTheLastRepeatWins() {
        val file = folder.newFile("strings.xml")
        // The file mixes a plain string, a plurals entry and a name given twice; only string
        // entries reach the map, and the later logout value replaces the earlier one.
        file.writeText("""<?xml version="1.0" encoding="utf-8"?>
            <resources>
              <string name="login">Anmelden</string>
              <plurals name="skipped"><item quantity="one">x</item></plurals>
              <string name="logout">Old</string>
              <string name="logout">Abmelden</string>
            </resources>""".trimIndent())

        assertEquals(mapOf("login" to "Anmelden", "logout" to "Abmelden"), LocalizationFileParser.parse(file))
    }
}

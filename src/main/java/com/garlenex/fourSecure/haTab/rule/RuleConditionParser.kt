/*
 * Turns one rule-condition string into a ParsedRuleCondition by testing an ordered table of
 * regular expressions and passing the first hit to a per-type extractor. decodeRuleCondition walks
 * the pattern/type pairs, and parse copies the captured groups (area, zone, thresholds, week days,
 * times) into a fresh result. parse also stores the matched text as mRawString and everything
 * after the next two characters, the "&&" joiner, as mRawStringRemains, so the rest of a compound
 * string is left ready to be decoded the same way. Input that no pattern matches comes back
 * flagged unsupported.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.helpers.LogUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Stateless singleton: each decode call builds its own pattern table and result object, so calls
 * share nothing but the constants below.
 */
object RuleConditionParser {

    /**
     * Integer type codes written into ParsedRuleCondition.type; decodeRuleCondition pairs each
     * with its patterns as a string and converts it back with toInt().
     */
    val MODE_CHANGE = 1
    val MODE_CHANGE_EXIT = 2
    val MODE_START_ENTRY = 3
    val DC_OPEN = 4
    val DC_CLOSE = 5
    val MOTION_DETECTED = 6
    val MOTION_RESTORED = 7
    val SCENE_PRESSED = 8
    val TRIGGER_ALARM = 9
    val LUX_RANGE = 10
    val TEMPERATURE_ABOVE = 11
    val TEMPERATURE_BELOW = 12
    val HUMIDITY_ABOVE = 13
    val HUMIDITY_BELOW = 14
    val POWER_CONSUMPTION_ABOVE = 15
    val SCHEDULE_ONCE = 17
    val SCHEDULE_EVERYMONTH = 18
    val SCHEDULE_EVERYWEEK = 19
    val SCHEDULE_EVERYDAY = 20
    val TEMPERATURE_RANGE = 21
    val AIR_QUALITY_INDEX = 22
    val AIR_QUALITY_INDEX_FAIR = 23
    val AIR_QUALITY_CO2 = 24
    val AIR_QUALITY_CO2_FAIR = 25
    val LUX_ABOVE = 26
    val LUX_BELOW = 27
    val SCHEDULE_EVERYHOUR = 28
    val SCHEDULE_EVERY30MINS = 29
    val SCHEDULE_EVERY20MINS = 30
    val SCHEDULE_EVERY15MINS = 31
    val SCHEDULE_EVERY10MINS = 32
    /**
     * Routes only the hex bit-mask weekly format; parse stores SCHEDULE_EVERYWEEK as the type for
     * it, so no returned condition carries 33.
     */
    val SCHEDULE_EVERYWEEK_NEW = 33
    /**
     * Matched by the brace form "{aNzM.open}>=value", whose number is kept as
     * mDCforAwhaleTimePeriod.
     */
    val DC_OPEN_FOR_AWHILE = 34
    val DC_CLOSE_FOR_AWHILE = 35
    /**
     * Day strings in the same "0" to "6" form that the bit-mask weekly branch of parse adds to
     * mScheduleEveryWeekDays, built from the bit index.
     */
    val SCHEDULE_EVERYWEEK_SUNDAY = "0"
    val SCHEDULE_EVERYWEEK_MONDAY = "1"
    val SCHEDULE_EVERYWEEK_TUESDAY = "2"
    val SCHEDULE_EVERYWEEK_WEDNESDAY = "3"
    val SCHEDULE_EVERYWEEK_THURSDAY = "4"
    val SCHEDULE_EVERYWEEK_FRIDAY = "5"
    val SCHEDULE_EVERYWEEK_SATURDAY = "6"
    

    /**
     *  decode rule condition function
     *
     *  @param  conditionString
     *          condition string
     *  @return ParsedRuleCondition
     *          parsed rule condition object
     */
    fun decodeRuleCondition(conditionString: String): ParsedRuleCondition {

        // pairs of (pattern, condition type); the first matching pattern wins
        val conditions = arrayOf(
            """^a(\d{1})\.mode==(\d+)&&a(\d{1})\.exit==(\d{1})""", MODE_CHANGE_EXIT.toString(),
            """^a(\d{1})\.mode==(\d+)&&a(\d{1})\.entry==(\d{1})""", MODE_START_ENTRY.toString(),
            """^a(\d{1})\.mode==(\d+)""", MODE_CHANGE.toString(),
            """^a(\d{1})z(\d{1,2})\.open""", DC_OPEN.toString(),
            """^a(\d{1})z(\d{1,2})\.close""", DC_CLOSE.toString(),
            """^a(\d{1})z(\d{1,2})\.motion==(\d{1})""", MOTION_DETECTED.toString(),
            """^a(\d{1})z(\d{1,2})\.motion""", MOTION_DETECTED.toString(),
            """^a(\d{1})z(\d{1,2})\.trigger""", MOTION_DETECTED.toString(),
            """^a(\d{1})z(\d{1,2})\.no_motion""", MOTION_RESTORED.toString(),
            """^a(\d{1})z(\d{1,2})\.button==([-0-9]+)""", SCENE_PRESSED.toString(),
            """^a(\d{1})\.alarm==(\d{1,2})""", TRIGGER_ALARM.toString(),
            """^a(\d{1})\.alarm>(\d{1,2})""", TRIGGER_ALARM.toString(),
            """^a(\d{1})z(\d{1,2})\.lux>=([-0-9]+)&&a(\d{1})z(\d{1,2})\.lux<=([-0-9]+)""", LUX_RANGE.toString(),
            """^a(\d{1})z(\d{1,2})\.temp>=([-0-9]+)&&a(\d{1})z(\d{1,2})\.temp<=([-0-9]+)""", TEMPERATURE_RANGE.toString(),
            """^a(\d{1})z(\d{1,2})\.temp>=([-0-9]+)""", TEMPERATURE_ABOVE.toString(),
            """^a(\d{1})z(\d{1,2})\.temp<=([-0-9]+)""", TEMPERATURE_BELOW.toString(),
            """^a(\d{1})z(\d{1,2})\.humi>=([-0-9]+)""", HUMIDITY_ABOVE.toString(),
            """^a(\d{1})z(\d{1,2})\.humi<=([-0-9]+)""", HUMIDITY_BELOW.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2.toString(),
            """^a(\d{1})z(\d{1,2})\.lux>=([-0-9]+)""", LUX_ABOVE.toString(),
            """^a(\d{1})z(\d{1,2})\.lux<=([-0-9]+)""", LUX_BELOW.toString(),
            "^\\{a(\\d{1})z(\\d{1,2})\\.open\\}>=([-0-9]+)", DC_OPEN_FOR_AWHILE.toString(),
            "^\\{a(\\d{1})z(\\d{1,2})\\.close\\}>=([-0-9]+)", DC_CLOSE_FOR_AWHILE.toString(),

            """^a(\d{1})z(\d{1,2})\.power>=([-0-9]+)""", POWER_CONSUMPTION_ABOVE.toString(),

            """^YYYYMMDD_(\d{4})(\d{2})(\d{2})_(\d{4})(\d{2})(\d{2})&&HHMM_(\d{2})(\d{2})_(\d{2})(\d{2})""", SCHEDULE_ONCE.toString(),
            """^day==(\d{1,2})&&HHMM_(\d{2})(\d{2})_(\d{2})(\d{2})""", SCHEDULE_EVERYMONTH.toString(),
            """^\(WHHMM_(\d{1})(\d{2})(\d{2})_(\d{1})(\d{2})(\d{2})""", SCHEDULE_EVERYWEEK.toString(),
            """^\(BWHHMM_([a-fA-F0-9]{2})_(\d{2})(\d{2})_(\d{2})(\d{2})""", SCHEDULE_EVERYWEEK_NEW.toString(),
            """^HHMM_(\d{2})(\d{2})_(\d{2})(\d{2})""", SCHEDULE_EVERYDAY.toString(),
            """min==0&&HHMM_0000_2359""", SCHEDULE_EVERYHOUR.toString(),
            """\(min==0\|\|min==30\)&&HHMM_0000_2359""", SCHEDULE_EVERY30MINS.toString(),
            """\(min==0\|\|min==20\|\|min==40\)&&HHMM_0000_2359""", SCHEDULE_EVERY20MINS.toString(),
            """\(min==0\|\|min==15\|\|min==30\|\|min==45\)&&HHMM_0000_2359""", SCHEDULE_EVERY15MINS.toString(),
            """\(min==0\|\|min==10\|\|min==20\|\|min==30\|\|min==40\|\|min==50\)&&HHMM_0000_2359""", SCHEDULE_EVERY10MINS.toString(),
        )


        LogUtils.d("climax.4secure", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString")

        // i always points at a pattern slot (even index) at the top of the loop; the i++ below
        // moves it to the paired type slot and the trailing ++i to the next pattern, while the
        // bound size - 1 guarantees that type slot exists.
        var i = 0
        while (i < conditions.size -1) {
            val patternString = conditions[i++]

            // Patterns are compiled anew on every call. find() only needs a match at the anchored
            // start (or anywhere, for the unanchored minute schedules), so trailing text after the
            // match stays available for mRawStringRemains.
            val compiledPattern = Pattern.compile(patternString)
            val mat = compiledPattern.matcher(conditionString)

            if (mat.find()) {
                // Table order decides ties: combined forms (mode plus exit/entry, lux and
                // temperature ranges, "motion==N") sit before their shorter prefixes, which would
                // otherwise match first and drop the second half.
                val exeType = conditions[i].toInt()
                LogUtils.d("climax.4secure", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString matched to $exeType")
                return parse(mat, exeType, conditionString)
            }
            ++i
        }

        // No pattern matched; only the unsupported flag is set, leaving every other field at its
        // default.
        return ParsedRuleCondition().apply { unsupported = true }
    }

    /**
     *  parse rule condition function
     *
     *  @param      mat
     *              source mat object
     *  @param      exeType
     *              execution type
     *  @param      conditionString
     *              condition string
     *  @return     ParsedRuleCondition
     *              parsed rule condition object
     */
    private fun parse(mat: Matcher, exeType: Int, conditionString: String): ParsedRuleCondition {

        var dStart: Int
        var dEnd: Int
        var condition: ParsedRuleCondition

        // Every branch fills this one object; if exeType has no branch or a group-count guard
        // fails, it is returned with only its defaults and without the unsupported flag.
        condition = ParsedRuleCondition()

        // Example "a1.mode==2&&a1z3.open": area "1", mode "2", mRawString "a1.mode==2" (end 10);
        // the length 21 is at least 12, so mRawStringRemains becomes "a1z3.open".
        if (exeType == MODE_CHANGE) {
            // groupCount() reports the groups the pattern declares, not which ones took part in
            // the match, so for the patterns the table pairs with each type these guards always
            // pass.
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mMode = mat.group(2)
                condition.type = MODE_CHANGE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                // Skips the two "&&" characters after the match; if the string ends right after
                // the match, mRawStringRemains is not assigned here, and if it ends with exactly
                // "&&" it becomes empty.
                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == MODE_CHANGE_EXIT) {
            // Groups 3 and 4 (the second area digit and the exit value) are matched but not
            // stored; only the type records the exit variant.
            if (mat.groupCount() >= 4) {
                condition.mArea = mat.group(1)
                condition.mMode = mat.group(2)
                condition.type = MODE_CHANGE_EXIT
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == MODE_START_ENTRY) {
            // Same shape as the exit variant: the second area digit and the entry value are not
            // stored, and the type alone marks it.
            if (mat.groupCount() >= 4) {
                condition.mArea = mat.group(1)
                condition.mMode = mat.group(2)
                condition.type = MODE_START_ENTRY
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == DC_OPEN) {
            // The zone number is one or two digits, so "a1z12.open" gives area "1" and zone "12".
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.type = DC_OPEN
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == DC_CLOSE) {
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.type = DC_CLOSE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == MOTION_DETECTED) {
            // Shared by the "motion==N", bare "motion" and "trigger" patterns; only the first has
            // a third group.
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                // On the two-group patterns group(3) exceeds groupCount() and Matcher throws
                // IndexOutOfBoundsException, which the catch turns into the fallback value.
                try {
                    condition.mMotionRegion = mat.group(3)
                } catch (e: IndexOutOfBoundsException) {
                    condition.mMotionRegion = "3" // pattern without a region group
                }
                condition.type = MOTION_DETECTED
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == MOTION_RESTORED) {
            // "no_motion" cannot be caught by the earlier "\.motion" patterns, because the dot is
            // followed by "no_", not "motion".
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.type = MOTION_RESTORED
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == SCENE_PRESSED) {
            // The button value accepts minus signs and digits, so "a1z4.button==-1" stores "-1" as
            // mSceneButtonPressed.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mSceneButtonPressed = mat.group(3)
                condition.type = SCENE_PRESSED
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == TRIGGER_ALARM) {
            // Both the "==" and the ">" alarm patterns land here; the operator is not stored and
            // survives only inside mRawString.
            if (mat.groupCount() >= 2) {
                condition.mArea = mat.group(1)
                condition.mAlarm = mat.group(2)
                condition.type = TRIGGER_ALARM
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == TEMPERATURE_ABOVE) {
            // Example "a1z2.temp>=25" sets mTemperatureRangeMin to "25"; a string that continues
            // with "&&a1z2.temp<=" was already taken by the range pattern earlier in the table.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mTemperatureRangeMin = mat.group(3)
                condition.type = TEMPERATURE_ABOVE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == TEMPERATURE_BELOW) {
            // Example "a1z2.temp<=-5" sets mTemperatureRangeMax to "-5"; the value pattern accepts
            // a leading minus.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mTemperatureRangeMax = mat.group(3)
                condition.type = TEMPERATURE_BELOW
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == HUMIDITY_ABOVE) {
            // Humidity has no range pattern, so "a1z2.humi>=40&&a1z2.humi<=60" is split: this
            // branch takes the first half and the "<=" half is left in mRawStringRemains.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mHumidityRangeMin = mat.group(3)
                condition.type = HUMIDITY_ABOVE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == AIR_QUALITY_INDEX) {
            // Group 3 is the one- or two-character operator and group 4 the number; for
            // "a1z2.pm2_5_aqi>=50" the operator ">=" is dropped and mAirQualityIndex becomes "50".
            if (mat.groupCount() >= 4) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mAirQualityIndex = mat.group(4)
                condition.type = AIR_QUALITY_INDEX
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == AIR_QUALITY_INDEX_FAIR) {
            // The two-sided form, such as "a1z2.pm2_5_aqi>=35&&a1z2.pm2_5_aqi<=75", stores only
            // area and zone; both operators and bounds remain only in mRawString.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.type = AIR_QUALITY_INDEX_FAIR
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == AIR_QUALITY_CO2) {
            // Same layout as the PM2.5 index: group 4 is the CO2 value and the operator in group 3
            // is not stored.
            if (mat.groupCount() >= 4) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mAirQualityCO2 = mat.group(4)
                condition.type = AIR_QUALITY_CO2
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == AIR_QUALITY_CO2_FAIR) {
            // Two-sided CO2 form: as with the index, only area and zone are extracted and the
            // bounds stay in mRawString.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.type = AIR_QUALITY_CO2_FAIR
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == HUMIDITY_BELOW) {
            // Sets only the upper bound, mirroring the lower-bound humidity branch.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mHumidityRangeMax = mat.group(3)
                condition.type = HUMIDITY_BELOW
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == POWER_CONSUMPTION_ABOVE) {
            // Example "a1z7.power>=100" stores "100" as mPowerConsumptionRangeMin; there is no
            // matching upper-bound pattern.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mPowerConsumptionRangeMin = mat.group(3)
                condition.type = POWER_CONSUMPTION_ABOVE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == LUX_RANGE) {
            // Example "a1z5.lux>=10&&a1z5.lux<=300": min "10" from group 3, max "300" from group
            // 6; groups 4 and 5, the second half's area and zone, are not compared with the first.
            if (mat.groupCount() >= 6) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mLuxRangeMin = mat.group(3)
                condition.mLuxRangeMax = mat.group(6)
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                condition.type = LUX_RANGE
            }
        } else if (exeType == SCHEDULE_ONCE) {
            // The date joins groups 1 to 3 with "/" in year, month, day order, and the start time
            // comes from groups 7 and 8, so "HHMM_0830_1800" gives "08:30"; the second date
            // (groups 4 to 6) and the end time (groups 9 and 10) are matched but not stored.
            if (mat.groupCount() >= 10) {
                condition.mScheduleOnceDate = mat.group(1) + "/" + mat.group(2) + "/" + mat.group(3)
                condition.mScheduleTimeStart = mat.group(7) + ":" + mat.group(8)
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                condition.type = SCHEDULE_ONCE
            }
        } else if (exeType == SCHEDULE_EVERYMONTH) {
            // Example "day==15&&HHMM_0900_1000": mScheduleEveryMonthDate "15", start "09:00"; the
            // end time in groups 4 and 5 is not stored.
            if (mat.groupCount() >= 5) {
                condition.mScheduleEveryMonthDate = mat.group(1)
                condition.mScheduleTimeStart = mat.group(2) + ":" + mat.group(3)
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                condition.type = SCHEDULE_EVERYMONTH
            }
        } else if (exeType == SCHEDULE_EVERYWEEK) {

            // This branch ignores the matcher's groups and re-splits the whole string; the
            // pattern's "^\(" anchor ensures the first "&&" item is the parenthesised weekly
            // group. dropLastWhile removes trailing empty pieces.
            val everyWeekItems = conditionString.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (everyWeekItems.isNotEmpty()) {
                val parsedcontions = everyWeekItems[0]

                // Removing the parentheses and turning "||" into ";" yields one entry per weekday,
                // for example "WHHMM_10800_11700".
                val everyWeekSubItems = everyWeekItems[0].replace("(", "").replace(")", "").replace("||", ";").split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if(everyWeekSubItems.isNotEmpty()) {
                    for(i in everyWeekSubItems.indices) {
                        val subItem = everyWeekSubItems[i]
                        // An entry is laid out as "WHHMM_" (indices 0 to 5), day digit (6), start
                        // HHMM (7 to 10), "_" and a second day digit (11 and 12), end HHMM (13 to
                        // 16); shorter entries are skipped.
                        if(subItem.length < 17) continue
                        var subStr = subItem.substring(6, 7)

                        condition.mScheduleEveryWeekDays.add(subStr)
                        // Start and end times are read only from the first entry; later entries
                        // add only their day digit, and if the first entry is skipped no times are
                        // set.
                        if(i == 0) {
                            subStr = subItem.substring(7, 11)
                            condition.mScheduleTimeStart = subStr.substring(0,2) + ":" + subStr.substring(2,4)
                            subStr = subItem.substring(13, 17)
                            condition.mScheduleTimeEnd = subStr.substring(0, 2) + ":" + subStr.substring(2, 4)
                        }
                    }
                    // Example "(WHHMM_10800_11700||WHHMM_30800_31700)&&a1.mode==2": days "1" and
                    // "3", start "08:00", end "17:00", mRawString is the whole parenthesised
                    // group, and the remains begin two characters after it, giving "a1.mode==2".
                    condition.mRawString = parsedcontions

                    if (conditionString.length >= parsedcontions.length + 2) {
                        condition.mRawStringRemains = conditionString.substring(parsedcontions.length + 2)
                    }
                    condition.type = SCHEDULE_EVERYWEEK
                }
            }
        } else if (exeType == SCHEDULE_EVERYWEEK_NEW) {

            // Bit-mask weekly format: "(BWHHMM_<two hex digits>_HHMM_HHMM)"; the first "&&" item
            // is cleaned the same way as the older weekly format.
            val everyWeekItems = conditionString.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (everyWeekItems.isNotEmpty()) {

                val everyWeekItem = everyWeekItems[0].replace("(", "").replace(")", "").replace("||", ";")

                val everyWeekSubItems = everyWeekItem.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if(everyWeekSubItems.isNotEmpty()) {
                    // Only the first "||" entry is read; splitting on "_" gives the prefix, the
                    // hex mask, the start and the end, and the pattern guarantees at least these
                    // four fields.
                    val rawString = everyWeekSubItems[0]
                    val subString = everyWeekSubItems[0].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (subString.isNotEmpty()) {
                        // hex bit mask of week days, bit 0 = Sunday
                        val weekByte = subString[1].toInt(16)
                        val weekList = mutableListOf<Int>()
                        // Bits 0 to 6 are tested: mask "05" is 5, binary 101, giving days "0" and
                        // "2"; "7F" gives all seven, and bit 7 is never looked at.
                        for (i in 0..6) {
                            if ((weekByte and (1 shl i)) != 0) {
                                weekList.add(i)
                            }
                        }
                        for (i in weekList) {
                            condition.mScheduleEveryWeekDays.add("$i")
                        }
                        // "0800" is split into hours and minutes as "08:00"; the end time below is
                        // formatted the same way.
                        subString[2].apply {
                            condition.mScheduleTimeStart = this.substring(0,2) + ":" + this.substring(2,4)
                        }

                        subString[3].apply {
                            condition.mScheduleTimeEnd = this.substring(0, 2) + ":" + this.substring(2, 4)
                        }

                        // The raw string is rebuilt by wrapping the first entry in parentheses.
                        // Example "(BWHHMM_05_0800_1700)&&a1.mode==2": mRawString has length 21,
                        // so the remains start at index 23, giving "a1.mode==2".
                        condition.mRawString = "($rawString)"

                        if (conditionString.length >= condition.mRawString.length + 2) {
                            condition.mRawStringRemains = conditionString.substring(condition.mRawString.length + 2)
                        }
                        // Stored under the older weekly type, so both weekly formats reach callers
                        // as one type with days as "0" to "6" strings.
                        condition.type = SCHEDULE_EVERYWEEK
                    }

                }
            }

        } else if (exeType == SCHEDULE_EVERYDAY) {
            // Example "HHMM_0700_2200" gives start "07:00" and end "22:00"; this pattern is tried
            // after the weekly ones, which also contain "HHMM".
            if (mat.groupCount() >= 4) {
                condition.mScheduleTimeStart = mat.group(1) + ":" + mat.group(2)
                condition.mScheduleTimeEnd = mat.group(3) + ":" + mat.group(4)
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                condition.type = SCHEDULE_EVERYDAY
            }
        } else if (exeType == SCHEDULE_EVERYHOUR) {
            // The minute-schedule branches have no groups and no guard. Their patterns are not
            // anchored, so the match may begin after index 0; mRawString is only the matched text
            // and the remains are still measured from its end.
            dStart = mat.start()
            dEnd = mat.end()
            condition.mRawString = conditionString.substring(dStart, dEnd)
            condition.type = SCHEDULE_EVERYHOUR
            if (conditionString.length >= mat.end() + 2) {
                condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exeType == SCHEDULE_EVERY30MINS) {
            // Same handling as every-hour; the pattern lists minutes 0 and 30 inside parentheses
            // joined by "||".
            dStart = mat.start()
            dEnd = mat.end()
            condition.mRawString = conditionString.substring(dStart, dEnd)
            condition.type = SCHEDULE_EVERY30MINS
            if (conditionString.length >= mat.end() + 2) {
                condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exeType == SCHEDULE_EVERY20MINS) {
            // Same handling; the pattern lists minutes 0, 20 and 40.
            dStart = mat.start()
            dEnd = mat.end()
            condition.mRawString = conditionString.substring(dStart, dEnd)
            condition.type = SCHEDULE_EVERY20MINS
            if (conditionString.length >= mat.end() + 2) {
                condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exeType == SCHEDULE_EVERY15MINS) {
            // Same handling; the pattern lists minutes 0, 15, 30 and 45.
            dStart = mat.start()
            dEnd = mat.end()
            condition.mRawString = conditionString.substring(dStart, dEnd)
            condition.type = SCHEDULE_EVERY15MINS
            if (conditionString.length >= mat.end() + 2) {
                condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exeType == SCHEDULE_EVERY10MINS) {
            // Same handling; the pattern lists six minute values in steps of 10.
            dStart = mat.start()
            dEnd = mat.end()
            condition.mRawString = conditionString.substring(dStart, dEnd)
            condition.type = SCHEDULE_EVERY10MINS
            if (conditionString.length >= mat.end() + 2) {
                condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exeType == TEMPERATURE_RANGE) {
            // Example "a1z2.temp>=18&&a1z2.temp<=26": min "18" from group 3, max "26" from group
            // 6; the second area and zone in groups 4 and 5 are not checked.
            if (mat.groupCount() >= 6) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mTemperatureRangeMin = mat.group(3)
                condition.mTemperatureRangeMax = mat.group(6)
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                condition.type = TEMPERATURE_RANGE
            }
        } else if (exeType == LUX_ABOVE) {
            // Reached only when no lux range pattern matched, since the range pattern comes
            // earlier in the table; for example "a1z5.lux>=200" sets min "200".
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mLuxRangeMin = mat.group(3)
                condition.type = LUX_ABOVE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == LUX_BELOW) {
            // Example "a1z5.lux<=50" stores "50" as mLuxRangeMax only.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mLuxRangeMax = mat.group(3)
                condition.type = LUX_BELOW
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == DC_OPEN_FOR_AWHILE) {
            // Example "{a1z3.open}>=30" gives area "1", zone "3" and period "30"; the braces are
            // included in mRawString.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mDCforAwhaleTimePeriod = mat.group(3)
                condition.type = DC_OPEN_FOR_AWHILE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exeType == DC_CLOSE_FOR_AWHILE) {
            // Same layout as the open variant, with "close" inside the braces, and the period is
            // stored in the same field.
            if (mat.groupCount() >= 3) {
                condition.mArea = mat.group(1)
                condition.mZone = mat.group(2)
                condition.mDCforAwhaleTimePeriod = mat.group(3)
                condition.type = DC_CLOSE_FOR_AWHILE
                dStart = mat.start()
                dEnd = mat.end()
                condition.mRawString = conditionString.substring(dStart, dEnd)

                if (conditionString.length >= mat.end() + 2) {
                    condition.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        }
        // The caller receives this object whatever the branch did; only decodeRuleCondition's
        // no-match path sets unsupported.
        return condition
    }

}

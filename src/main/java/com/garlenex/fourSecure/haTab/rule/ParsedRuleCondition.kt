package com.garlenex.fourSecure.haTab.rule

import java.io.Serializable

/**
 * One trigger or condition of a rule as RuleConditionParser decodes it from the rule's "cond"
 * string: its type code (RuleConditionParser constants), the values it carries, the raw text it was
 * read from and the text left after it. mEmptyRuleCondition marks a new, not yet filled one.
 * Serializable because it travels in Intent extras to the trigger and condition editors.
 */
class ParsedRuleCondition(var mEmptyRuleCondition: Boolean = false) : Serializable {
    var type: Int = 0
    var unsupported: Boolean = false
    var mRawString: String = ""
    var mRawStringRemains: String = ""
    var mArea: String = ""
    var mZone: String = ""
    var mMode: String = ""
    var mMotionRegion: String = ""
    var mSceneButtonPressed: String = ""
    var mAlarm: String = ""
    var mTemperatureRangeMin: String = ""
    var mTemperatureRangeMax: String = ""
    var mHumidityRangeMin: String = ""
    var mHumidityRangeMax: String = ""
    var mLuxRangeMin: String = ""
    var mLuxRangeMax: String = ""
    var mPowerConsumptionRangeMin: String = ""
    var mAirQualityIndex: String = ""
    var mAirQualityCO2: String = ""
    var mScheduleOnceDate: String = ""
    var mScheduleTimeStart: String = ""
    var mScheduleTimeEnd: String = ""
    var mScheduleEveryMonthDate: String = ""
    var mDCforAwhaleTimePeriod: String = ""
    var mScheduleEveryWeekDays: ArrayList<String> = ArrayList()
}

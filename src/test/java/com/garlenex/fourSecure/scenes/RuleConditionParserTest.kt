/*
 * Builds a Rule, renders its cond string with generateConditionRawString and decodes it one
 * condition at a time with RuleConditionParser.decodeRuleCondition. Each call returns one
 * condition and leaves the rest in mRawStringRemains for the next call. A second test checks that
 * an unknown comparison is flagged unsupported, while a temp pair decodes as a temperature range.
 */
package com.garlenex.fourSecure.scenes

import com.garlenex.fourSecure.haTab.rule.RuleConditionParser
import com.garlenex.fourSecure.models.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.garlenex.fourSecure.testing.AppTest

/** The rule's "cond" string as the rule editor writes it is read back, condition by condition. */
class RuleConditionParserTest : AppTest() {
    @Test
    fun readsBackTriggerAndConditionsTheEditorWrites() {
        val rule = Rule()
        rule.mTriggerString = "a1z12.open"
        rule.mConditionString = "a1.mode==2&&HHMM_0830_1745"
        rule.mEnable = false
        // For a disabled rule the string starts with 0, followed by the trigger and then the
        // conditions, all joined by &&.
        assertEquals("0&&a1z12.open&&a1.mode==2&&HHMM_0830_1745", rule.generateConditionRawString())

        // substring(3) drops the "0&&" enable prefix, so decoding starts at the trigger.
        val trigger = RuleConditionParser.decodeRuleCondition(rule.generateConditionRawString().substring(3))
        assertEquals(RuleConditionParser.DC_OPEN, trigger.type)
        assertEquals("1" to "12", trigger.mArea to trigger.mZone)
        val mode = RuleConditionParser.decodeRuleCondition(trigger.mRawStringRemains)
        assertEquals(RuleConditionParser.MODE_CHANGE, mode.type)
        assertEquals("2", mode.mMode)
        val time = RuleConditionParser.decodeRuleCondition(mode.mRawStringRemains)
        assertEquals(RuleConditionParser.SCHEDULE_EVERYDAY, time.type)
        // Once the last condition has been read, the remainder is an empty string.
        assertEquals("", time.mRawStringRemains)
    }

    @Test
    fun unknownConditionIsMarkedUnsupported() {
        assertTrue(RuleConditionParser.decodeRuleCondition("a1z3.smell>=5").unsupported)
        assertEquals(RuleConditionParser.TEMPERATURE_RANGE,
            RuleConditionParser.decodeRuleCondition("a1z2.temp>=2000&&a1z2.temp<=2500").type)
    }
}

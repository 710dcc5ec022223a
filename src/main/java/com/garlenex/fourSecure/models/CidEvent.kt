/*
 * Lists the event kinds, each overriding the abstract code property with a fixed four-digit
 * string. The battery low and normal pair, and the disconnect and restore pair, differ only in
 * their first digit.
 */
package com.garlenex.fourSecure.models

enum class CidEvent {
    EMERGENCY {
        override val code: String
            get() = "1101"
    },
    WITH_LOCATION {
        override val code: String
            get() = "1645"
    },
    WITHOUT_LOCATION {
        override val code: String
            get() = "1900"
    },
    BATTERY_LOW {
        override val code: String
            get() = "1384"
    },
    BATTERY_NORMAL {
        override val code: String
            get() = "3384"
    },
    BRPD_DISCONNECT {
        override val code: String
            get() = "1992"
    },
    BRPD_CONNECT_RESTORE {
        override val code: String
            get() = "3992"
    },
    USER_HANG_UP {
        override val code: String
            get() = "1993"
    },
    CALL_ANSWERED {
        override val code: String
            get() = "1994"
    },
    OPERATOR_BUSY {
        override val code: String
            get() = "1995"
    },
    SIP_SERVER_ERROR {
        override val code: String
            get() = "1996"
    },
    NO_INTERNET {
        override val code: String
            get() = "1997"
    },
    GPS {
        override val code: String
            get() = "1772"
    };

    /**
     * Every constant must override this getter, so adding a constant without a code fails to
     * compile.
     */
    abstract val code: String
}

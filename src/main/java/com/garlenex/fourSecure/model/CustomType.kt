/*
 * Lists the product variants the app can be built as and picks one from a flavor string;
 * CustomTypeKt attaches each variant's server and dealer group.
 */
package com.garlenex.fourSecure.model

enum class CustomType {
    Default,

    ClimaxUS,
    ClimaxTW,
    Bydemes,
    BydemesTest,
    Hesa,
    HesaTest,
    ISmart,
    SSA,
    ;

    companion object {

        /**
         * Matching is exact and case-sensitive, and any string not listed, such as the "sep"
         * GlobalVars passes, gives Default.
         */
        fun from(flavor: String) =
            when (flavor) {
                "ismart",
                -> ISmart

                "ssa",
                -> SSA

                "us",
                -> ClimaxUS

                "four_secure_climax_tw",
                -> ClimaxTW

                "by_demes",
                -> Bydemes

                "by_demes_test",
                -> BydemesTest

                "hesa",
                -> Hesa

                "hesa_test",
                -> HesaTest

                else -> Default
            }
    }
}

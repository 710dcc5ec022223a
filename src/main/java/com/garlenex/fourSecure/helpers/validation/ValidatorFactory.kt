/*
 * Maps a ValidatorType to the matching validator instance and passes the length bounds through;
 * the confirm types also hand over the value to compare against.
 */
package com.garlenex.fourSecure.helpers.validation

import com.garlenex.fourSecure.helpers.validation.validator.ConfirmEmailValidator
import com.garlenex.fourSecure.helpers.validation.validator.ConfirmPasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.EmailValidator
import com.garlenex.fourSecure.helpers.validation.validator.MacValidator
import com.garlenex.fourSecure.helpers.validation.validator.NormalValidator
import com.garlenex.fourSecure.helpers.validation.validator.PasswordValidator
import com.garlenex.fourSecure.helpers.validation.validator.UserNameValidator

class ValidatorFactory {
    companion object {
        /**
         * The defaults give the range 0..63, so validator(ValidatorType.email) yields
         * EmailValidator(0, 63).
         */
        fun validator(type: ValidatorType,
                      minLength: Int = 0,
                      maxLength: Int = 63): ValidatorConvertible {
            // The when is an expression over a sealed type, so adding a ValidatorType subtype
            // fails to compile until a branch is added here. Singleton subtypes match by equality,
            // while confirmPassword and confirmEmail are matched with is, so their stored value
            // can be read after the smart cast.
            return when(type) {
                ValidatorType.username -> UserNameValidator(minLength, maxLength)
                ValidatorType.password -> PasswordValidator(minLength, maxLength)
                is ValidatorType.confirmPassword -> ConfirmPasswordValidator(type.password, minLength, maxLength)
                is ValidatorType.confirmEmail -> ConfirmEmailValidator(type.email, minLength, maxLength)
                ValidatorType.email -> EmailValidator(minLength, maxLength)
                ValidatorType.normal -> NormalValidator(minLength, maxLength)
                ValidatorType.mac -> MacValidator(minLength, maxLength)
            }
        }
    }
}

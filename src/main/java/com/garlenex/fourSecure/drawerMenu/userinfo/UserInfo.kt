package com.garlenex.fourSecure.drawerMenu.userinfo

/**
 * The logged-in user's profile (USER_INFO). Fields are plain public fields because Java screens
 * read and write them directly (GlobalInfo.getSUserInfo().mDateFormat).
 */
class UserInfo(
    @JvmField var mUserID: String,
    @JvmField var mDealerID: String,
    @JvmField var mMailAddress: String,
    @JvmField var mMobilePhone: String,
    @JvmField var mName: String,
    @JvmField var mDateFormat: Int
) {
    @JvmField var mFirstName: String = ""
    @JvmField var mLastName: String = ""
    @JvmField var mMail: String = ""
    @JvmField var mCreateTime: String = ""
}

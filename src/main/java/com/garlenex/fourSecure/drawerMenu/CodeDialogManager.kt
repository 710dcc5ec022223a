/*
 * Shows a code-entry dialog and reports the outcome through OnConfirmPasswordListener, in one of
 * three styles chosen by style. The password style compares the typed text with the password
 * passed to the constructor and makes no request. The master-code style and both PIN-pad variants
 * send the typed code through doCheckCode as a Volley request. CheckCodeResponseListener then
 * decides success from the response's isMatch and isMaster flags according to checkType, and
 * dismisses the dialog on success. The dialog is built lazily on first access of dialog and is
 * never shown by this class, so callers must show it themselves.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import java.util.TimerTask
import org.json.JSONObject

// 授權視窗(輸入密碼/PIN Code/MasterCode)
class CodeDialogManager(
    private val fragment: CommandFragment,
    private val password: String,
    private val style: Int = STYLE_PINCODE,
    private val checkType: Int = CHECK_TYPE_MASTER_CODE,
    private val confirmPasswordListener: OnConfirmPasswordListener
) {
    /**
     * Resolved on first use, so the fragment only needs to be attached when the dialog is built or
     * a request is sent; requireContext throws IllegalStateException if it is not.
     */
    private val context by lazy {
        fragment.requireContext()
    }

    /**
     * Built once by createDialog on first access. The keypads, the button listeners and the server
     * response all dismiss this same instance.
     */
    val dialog: Dialog by lazy {
        createDialog(context)
    }

    /**
     * Fixed at construction: the PIN style takes whatever layout the current flavor supplies, the
     * master-code style its own layout, and STYLE_DIALOG_PASSWORD or any other value the password
     * layout.
     */
    private val contentViewRes: Int = when (style) {
        STYLE_PINCODE -> FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID()
        STYLE_DIALOG_MASTER_CODE -> R.layout.dialog_cofirm_mastercode
        else -> R.layout.dialog_confirm_password
    }

    /**
     * Bound to the main looper, so work posted from a timer task in the keypad listeners runs on
     * the UI thread, whatever thread runs the task, where dismissing the dialog and touching views
     * is allowed.
     */
    private val mHandler =
        Handler(Looper.getMainLooper())

    private fun createDialog(context: Context): Dialog {
        // Dispatch on style: 0 goes to the PIN pad, 1 to the master-code alert, and every other
        // value falls through to the password alert below.
        if (style == STYLE_PINCODE) {
            return createPinCodeUI()
        }

        if (style == STYLE_DIALOG_MASTER_CODE) {
            // 創建預設提示框
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_enter_master_code)
            val view = LayoutInflater.from(context).inflate(contentViewRes, null)
            builder.setView(view)
            // Passing a null listener only creates the button. Its real click handler is attached
            // in the show listener, which stops the default auto-dismiss from closing the dialog
            // when the input is rejected.
            builder.setPositiveButton(R.string.v2_submit, null)
            builder.setNegativeButton(R.string.v2_cancel, null)

            val dialog = builder.create()
            // Asks for the soft keyboard when the dialog window gets focus, since input goes into
            // the inflated EditText.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // AlertDialog buttons can be fetched only after the dialog is shown, so the positive
            // handler is replaced inside OnShowListener.
            dialog.setOnShowListener { dialogInterface ->
                val positiveButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setOnClickListener {
                    val editText = view.findViewById(R.id.check_password) as EditText
                    val string = editText.text.toString()
                    // Blank input (empty or whitespace only) is rejected locally with the
                    // required-code message and sends no request. Otherwise the dialog stays open
                    // until the server response decides.
                    if (string.isBlank()) {
                        val message = context.getString(R.string.v2_mg_required_master_code)
                        confirmPasswordListener.onFailure(message)
                    } else {
                        doCheckCode(string)
                    }
                }
            }

            return dialog
        }

        // 創建預設提示框
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_pw)
        val view = LayoutInflater.from(context).inflate(contentViewRes, null)
        builder.setView(view)
        builder.setPositiveButton(R.string.v2_submit, null)
        builder.setNegativeButton(R.string.v2_cancel, null)

        val dialog = builder.create()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.setOnShowListener { dialogInterface ->
            val positiveButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val editText = view.findViewById(R.id.check_password) as EditText
                // Plain string equality with the constructor's password. On a match the dialog
                // closes before onSuccess; on a mismatch it stays open and onFailure gets the
                // wrong-password text.
                if (editText.text.toString() == password) {
                    dialog.dismiss()
                    confirmPasswordListener.onSuccess()
                } else {
                    val message = context.getString(R.string.v2_mg_pw_wrong)
                    confirmPasswordListener.onFailure(message)
                }
            }
        }

        return dialog
    }

    private fun createPinCodeUI(): Dialog {
        var dialog: Dialog? = null
        val view = LayoutInflater.from(context).inflate(contentViewRes, null)
        // The flavor layout must be one of these three for a dialog to be built. The first two
        // share the fixed four-bullet keypad, and the third uses the variable-length keypad with
        // an OK button.
        when (contentViewRes) {
            // 預設顯示，fragment_pin_code
            R.layout.fragment_pin_code -> {
                // 創建預設提示框
                val builder = AlertDialog.Builder(context)
                builder.setView(view)

                dialog = builder.create()

                initPinCodeUI(view, dialog)
            }
            // fragment_pin_code_1
            R.layout.fragment_pin_code_1 -> {
                dialog = Dialog(context)
                dialog.setContentView(view)
                // A transparent background plus MATCH_PARENT width and height let the layout
                // itself fill the screen instead of sitting inside the default dialog frame.
                dialog.window?.apply {
                    // 透明背景
                    this.setBackgroundDrawable(ColorDrawable(0))
                    // 設置Dialog的寬高置滿整螢幕
                    this.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                initPinCodeUI(view, dialog)
            }
            // fragment_pin_code_2
            R.layout.fragment_pin_code_2 -> {
                // The translucent, title-less theme already removes the frame, so only the
                // full-screen size is set.
                dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.setContentView(view)
                dialog.window!!.apply {
                    // 設置Dialog的寬高置滿整螢幕
                    this.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                initPinCodeUI2(view, dialog)
            }
        }

        // The back key may cancel the dialog, but taps outside it are ignored, so a stray touch
        // cannot close it.
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        return dialog!!
    }

    /**
     * Fixed four-digit keypad: each digit appends to code and fills one bullet, and the fourth
     * digit submits automatically; there is no OK key.
     */
    private fun initPinCodeUI(root: View, dialog: Dialog) {
        // PIN Code 文字
        root.findViewById<TextView>(R.id.pin_code_label).apply {
            // Only CHECK_TYPE_PINCODE shows the PIN prompt; the master-code type and any unknown
            // type show the master-code prompt.
            text = when (checkType) {
                CHECK_TYPE_PINCODE -> UIHelper.getResString(R.string.v2_mg_enter_pin)
                CHECK_TYPE_MASTER_CODE -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
                else -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
        }

        // 輸入長度
        val bullets = listOf<ImageView>(
            root.findViewById(R.id.bullet1),
            root.findViewById(R.id.bullet2),
            root.findViewById(R.id.bullet3),
            root.findViewById(R.id.bullet4),
        )

        var code = ""
        // currentBullet is the bullet the next digit will fill; with code empty it starts at
        // bullets[0].
        var currentBullet = bullets[code.length]

        val digitButton1 = root.findViewById<TextView>(R.id.button1)
        val digitButton2 = root.findViewById<TextView>(R.id.button2)
        val digitButton3 = root.findViewById<TextView>(R.id.button3)
        val digitButton4 = root.findViewById<TextView>(R.id.button4)
        val digitButton5 = root.findViewById<TextView>(R.id.button5)
        val digitButton6 = root.findViewById<TextView>(R.id.button6)
        val digitButton7 = root.findViewById<TextView>(R.id.button7)
        val digitButton8 = root.findViewById<TextView>(R.id.button8)
        val digitButton9 = root.findViewById<TextView>(R.id.button9)
        val digitButton0 = root.findViewById<TextView>(R.id.button0)
        val cancelButton = root.findViewById<TextView>(R.id.buttonC)
        val backButton = root.findViewById<ImageView>(R.id.buttonB)

        //數字鍵盤監聽事件
        val onClickListener = View.OnClickListener {
            // All keys share one listener. A digit is appended only while fewer than bullets.size
            // (4) digits are stored, so extra presses are ignored.
            if (it == digitButton1) {
                if (code.length < bullets.size) {
                    code += "1"
                }
            } else if (it == digitButton2) {
                if (code.length < bullets.size) {
                    code += "2"
                }
            } else if (it == digitButton3) {
                if (code.length < bullets.size) {
                    code += "3"
                }
            } else if (it == digitButton4) {
                if (code.length < bullets.size) {
                    code += "4"
                }
            } else if (it == digitButton5) {
                if (code.length < bullets.size) {
                    code += "5"
                }
            } else if (it == digitButton6) {
                if (code.length < bullets.size) {
                    code += "6"
                }
            } else if (it == digitButton7) {
                if (code.length < bullets.size) {
                    code += "7"
                }
            } else if (it == digitButton8) {
                if (code.length < bullets.size) {
                    code += "8"
                }
            } else if (it == digitButton9) {
                if (code.length < bullets.size) {
                    code += "9"
                }
            } else if (it == digitButton0) {
                if (code.length < bullets.size) {
                    code += "0"
                }
            } else if (it == cancelButton) {
                dialog.dismiss()
            }
            // 刪除
            else if (it == backButton) {
                if (code.isNotEmpty()) {
                    // Backspace resets the last filled bullet (index length-1) to empty and makes
                    // it currentBullet again, so the next digit refills it. Example: code "12"
                    // resets bullets[1] and leaves "1".
                    currentBullet = bullets[code.length - 1]
                    code = code.substring(0, code.length - 1)

                    currentBullet.setImageResource(R.drawable.pw_input)
                }
            }

            // After a digit press, currentBullet is marked filled and then advanced. Example: from
            // empty, pressing 7 makes code "7", fills bullets[0] and moves currentBullet to
            // bullets[1]. At four digits, currentBullet stays on bullets[3].
            if (code.length <= bullets.size) {
                if (it != cancelButton && it != backButton) {
                    currentBullet.setImageResource(R.drawable.pw_inputted)

                    if (code.length < bullets.size) {
                        currentBullet = bullets[code.length]
                    }
                }
            }

            // 輸入的PIN Code長度已達上限
            if (code.length == bullets.size) {
                // On the fourth digit, a one-shot task is scheduled with delay argument 1. Its
                // dismiss and doCheckCode are posted to mHandler, so they run on the main thread,
                // and the dialog closes before the server answers.
                UIHelper.scheduleOnce(object:TimerTask(){
                    override fun run() {
                        mHandler.post(Runnable {
                            // 隱藏對話方塊
                            dialog.dismiss()
                            // 呼叫API授權
                            doCheckCode(code)
                        })
                    }
                }, 1)
            }
        }

        digitButton1.setOnClickListener(onClickListener)
        digitButton2.setOnClickListener(onClickListener)
        digitButton3.setOnClickListener(onClickListener)
        digitButton4.setOnClickListener(onClickListener)
        digitButton5.setOnClickListener(onClickListener)
        digitButton6.setOnClickListener(onClickListener)
        digitButton7.setOnClickListener(onClickListener)
        digitButton8.setOnClickListener(onClickListener)
        digitButton9.setOnClickListener(onClickListener)
        digitButton0.setOnClickListener(onClickListener)
        cancelButton.setOnClickListener(onClickListener)
        backButton.setOnClickListener(onClickListener)
    }

    /**
     * Variable-length keypad: digits are echoed into a non-typing EditText and are submitted only
     * by OK. OK is enabled once the code has between 4 and the flavor's pincodeDigits digits,
     * inclusive.
     */
    private fun initPinCodeUI2(root: View, dialog: Dialog) {
        // PIN Code 文字
        root.findViewById<TextView>(R.id.pin_code_label).apply {
            text = when (checkType) {
                CHECK_TYPE_PINCODE -> UIHelper.getResString(R.string.v2_mg_enter_pin)
                CHECK_TYPE_MASTER_CODE -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
                else -> UIHelper.getResString(R.string.v2_mg_enter_master_code)
            }
        }

        // 輸入編輯框
        val editText = root.findViewById<EditText>(R.id.pin_code_edit_text).apply {
            // Keeps the system keyboard from opening when the field gets focus, so the code
            // changes only through the on-screen keys.
            this.setShowSoftInputOnFocus(false)
        }
        // 清除
        val clearImageView = root.findViewById<ImageView>(R.id.pin_code_clear_image_view)

        // 數字鍵盤
        val digitButton1 = root.findViewById<TextView>(R.id.button1)
        val digitButton2 = root.findViewById<TextView>(R.id.button2)
        val digitButton3 = root.findViewById<TextView>(R.id.button3)
        val digitButton4 = root.findViewById<TextView>(R.id.button4)
        val digitButton5 = root.findViewById<TextView>(R.id.button5)
        val digitButton6 = root.findViewById<TextView>(R.id.button6)
        val digitButton7 = root.findViewById<TextView>(R.id.button7)
        val digitButton8 = root.findViewById<TextView>(R.id.button8)
        val digitButton9 = root.findViewById<TextView>(R.id.button9)
        val digitButton0 = root.findViewById<TextView>(R.id.button0)
        // 取消
        val cancelButton = root.findViewById<TextView>(R.id.buttonC)
        // OK
        val okButton = root.findViewById<TextView>(R.id.buttonB).apply {
            // OK starts disabled because an empty code is below the four-digit minimum.
            isEnabled = false
        }

        // 輸入的code
        var code = ""
        // PinCode 長度最小值(大於等於4位數)
        val pinCodeDigitsMin = 4
        // PinCode 長度最大值
        val pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits()

        //數字鍵盤監聽事件
        val onClickListener = View.OnClickListener {
            // Digits append only while the code is shorter than pinCodeDigits; for example, with 6
            // the seventh press is ignored.
            if (it == digitButton1) {
                if (code.length < pinCodeDigits) {
                    code += "1"
                }
            } else if (it == digitButton2) {
                if (code.length < pinCodeDigits) {
                    code += "2"
                }
            } else if (it == digitButton3) {
                if (code.length < pinCodeDigits) {
                    code += "3"
                }
            } else if (it == digitButton4) {
                if (code.length < pinCodeDigits) {
                    code += "4"
                }
            } else if (it == digitButton5) {
                if (code.length < pinCodeDigits) {
                    code += "5"
                }
            } else if (it == digitButton6) {
                if (code.length < pinCodeDigits) {
                    code += "6"
                }
            } else if (it == digitButton7) {
                if (code.length < pinCodeDigits) {
                    code += "7"
                }
            } else if (it == digitButton8) {
                if (code.length < pinCodeDigits) {
                    code += "8"
                }
            } else if (it == digitButton9) {
                if (code.length < pinCodeDigits) {
                    code += "9"
                }
            } else if (it == digitButton0) {
                if (code.length < pinCodeDigits) {
                    code += "0"
                }
            } else if (it == cancelButton) {
                dialog.dismiss()
            }
            // OK
            else if (it == okButton) {
                // The length is checked again before submitting. A valid code dismisses the dialog
                // and goes to doCheckCode on the main thread, the same way as in initPinCodeUI.
                if (code.length in pinCodeDigitsMin..pinCodeDigits) {
                    UIHelper.scheduleOnce(object:TimerTask(){
                        override fun run() {
                            mHandler.post(Runnable {
                                // 隱藏對話方塊
                                dialog.dismiss()
                                // 呼叫API授權
                                doCheckCode(code)
                            })
                        }
                    }, 1)
                }
            }
            // 清除輸入字符
            else if (it == clearImageView) {
                // Clear empties both the field and code, and disables OK because zero digits is
                // below the minimum.
                editText.text.clear()
                code = ""

                okButton.isEnabled = false
            }

            // Cancel and OK leave the field as it is; every other key rewrites the field from
            // code, so the two always match.
            if (it != cancelButton && it != okButton) {
                editText.setText(code)
            }

            // This only enables OK; nothing but Clear disables it, and because digits only
            // accumulate, the length stays in range until cleared. With pinCodeDigits 6, lengths
            // 4, 5 and 6 enable it.
            if (code.length in pinCodeDigitsMin..pinCodeDigits) {
                okButton.isEnabled = true
            }
        }

        digitButton1.setOnClickListener(onClickListener)
        digitButton2.setOnClickListener(onClickListener)
        digitButton3.setOnClickListener(onClickListener)
        digitButton4.setOnClickListener(onClickListener)
        digitButton5.setOnClickListener(onClickListener)
        digitButton6.setOnClickListener(onClickListener)
        digitButton7.setOnClickListener(onClickListener)
        digitButton8.setOnClickListener(onClickListener)
        digitButton9.setOnClickListener(onClickListener)
        digitButton0.setOnClickListener(onClickListener)
        cancelButton.setOnClickListener(onClickListener)
        okButton.setOnClickListener(onClickListener)
        clearImageView.setOnClickListener(onClickListener)
    }

    /**
     * 呼叫API驗證Code
     */
    private fun doCheckCode(password: String) {
        // Sends the entered code as {"code": ...} with the USER_CHANGE_ROLE command and the
        // current GlobalInfo.sToken. The parameter shadows the constructor's password, so this is
        // the typed code, and both listeners are created with the progress flag false.
        val queue = VolleySingleton.getInstance(context).requestQueue
        val commandPrefix = HomePortalCommands.commandPrefix
        val command = HomePortalCommands.USER_CHANGE_ROLE
        val params = JSONObject()
        params.put("code", password)
        val request = Command.makeCommandRequest(
            commandPrefix, command, GlobalInfo.sToken, params, CheckCodeResponseListener(fragment, false),
            CheckCodeErrorListener(fragment, false, command)
        )
        // The request is asynchronous: the result arrives later in CheckCodeResponseListener or
        // CheckCodeErrorListener, not from this call.
        queue.add(request)
    }

    /**
     * Code驗證Response Listener
     */
    private inner class CheckCodeResponseListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * The failure text depends only on checkType. It is used both for a rejected code and for
         * a response that fails the common server check.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // 錯誤訊息
            val message = when (checkType) {
                CHECK_TYPE_PINCODE -> context.getString(R.string.v2_mg_pin_wrong)
                CHECK_TYPE_MASTER_CODE -> context.getString(R.string.v2_mg_master_code_wrong)
                else -> context.getString(R.string.v2_mg_master_code_wrong)
            }

            // 驗證response是否正確
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                // 取得data
                if (responseJsonObject.has("data")) {
                    // Missing isMatch or isMaster keys count as false, so a data object with
                    // neither key fails every check type.
                    val data = responseJsonObject.getJSONObject("data")
                    // isMatch
                    val isMatch = if (data.has("isMatch")) data.getBoolean("isMatch") else false
                    // 是主要使用者
                    val isMaster = if (data.has("isMaster")) data.getBoolean("isMaster") else false
                    var status = false
                    // Success rule by checkType: the PIN type needs isMatch, the master-code type
                    // needs both isMatch and isMaster, and any other type needs only isMaster.
                    // Example: isMatch true with isMaster false passes a PIN check but fails a
                    // master-code check.
                    when (checkType) {
                        // 驗證 PIN Code 只驗證 'isMatch'為真，則表示驗證成功
                        CHECK_TYPE_PINCODE -> {
                            status = isMatch
                        }
                        // 驗證 Master Code 要驗證'PIN Code 正確'且"為主要使用者"，則表示驗證成功
                        CHECK_TYPE_MASTER_CODE -> {
                            status = isMatch && isMaster
                        }
                        // 其他只驗證"為主要使用者"
                        else -> {
                            status = isMaster
                        }
                    }

                    // 驗證成功
                    if (status) {
                        // Dismisses before onSuccess; for the PIN pads, the dialog was already
                        // dismissed before the request was sent.
                        dialog.dismiss()
                        confirmPasswordListener.onSuccess()
                    }
                    // 驗證失敗
                    else {
                        confirmPasswordListener.onFailure(message)
                    }
                }
            }
            else {
                // Reached when checkCommandResponseAndShowServerErrorToast returns false.
                confirmPasswordListener.onFailure(message)
            }
        }
    }

    /**
     * Code驗證Error Listener
     */
    private class CheckCodeErrorListener(
            outerclass: CommandFragment,
            mShowProgressDialog: Boolean,
            val command: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, command) {
        /**
         * The body is empty, so a Volley error calls neither onSuccess nor onFailure on the
         * confirm listener.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * 密碼確認結果監聽
     */
    interface OnConfirmPasswordListener {
        // 確認成功
        fun onSuccess()
        // 確認失敗
        fun onFailure(message: String)
    }

    /**
     * style and checkType are independent: style picks the UI, and checkType picks the prompt text
     * and the success rule. The constructor defaults to STYLE_PINCODE with CHECK_TYPE_MASTER_CODE,
     * and STYLE_DIALOG_PASSWORD is never compared against directly but reaches the password dialog
     * through the fall-through branches.
     */
    companion object {
        // 輸入型態PIN Code
        const val STYLE_PINCODE = 0
        // 提示框型態(Master code)
        const val STYLE_DIALOG_MASTER_CODE = 1
        // 提示框型態(Password)
        const val STYLE_DIALOG_PASSWORD = 2

        // 驗證PIN Code
        const val CHECK_TYPE_PINCODE = 0
        // 驗證Master Code
        const val CHECK_TYPE_MASTER_CODE = 1

    }
}

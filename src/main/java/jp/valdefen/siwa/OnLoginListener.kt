/*
 * Callback interface that receives a login result code with its data.
 */
package jp.valdefen.siwa

/**
 * SiwaClient のログイン結果を受け取る。result は SiwaClient.RESULT_*。
 */
interface OnLoginListener {
    fun onLogin(result: Int, data: String)
}

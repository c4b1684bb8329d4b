/*
 * Every accessor opens the "tezhicar" preferences file through MyApp.mContext, so that context
 * must be set before first use. Writes use apply, which updates the in-memory values at once and
 * saves to disk later. The getters for server settings return an empty string when a key is unset,
 * while the sid and city getters return null.
 */
package com.welteza.tezhicar.util

import android.content.Context
import android.content.SharedPreferences
import com.welteza.tezhicar.app.MyApp

/**
 * The login sid and the server's settings, kept in the app's SharedPreferences.
 */
object SharePreferenceManager {
    private const val USERID = "userid"
    private const val CURRENT_CITY = "current_city"
    private const val DEPOSIT = "deposit"
    private const val MAINTENANCEFEE = "maintenancefee"
    private const val RESERVE_TIME = "reserve_time"
    private const val CANCEL_RESERVENUM = "cancel_reservenum"
    private const val GUIDANCE = "guidance"
    private const val RETURNDEPOSITTIME = "returndeposittime"

    /**
     * This is a getter, so each use looks the file up again rather than holding a reference from
     * before MyApp.mContext was set.
     */
    private val sp: SharedPreferences
        get() = MyApp.mContext.getSharedPreferences("tezhicar", Context.MODE_PRIVATE)

    /**
     * Passing null to putString removes the key, so clearing a setting and never having set it
     * read the same.
     */
    private fun put(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun setCachedUserid(userid: String?) = put(USERID, userid)

    /** Null when logged out. */
    fun getCachedUserid(): String? = sp.getString(USERID, null)

    /**
     * Clears the sid so that getCachedUserid returns null again.
     */
    fun removeCachedUserid() = sp.edit().remove(USERID).apply()

    fun setCurrentCity(city: String?) = put(CURRENT_CITY, city)

    fun getCurrentCity(): String? = sp.getString(CURRENT_CITY, null)

    fun setDeposit(deposit: String?) = put(DEPOSIT, deposit)

    fun setMaintenancefee(maintenancefee: String?) = put(MAINTENANCEFEE, maintenancefee)

    /**
     * An empty string stands for unset, so callers cannot tell it apart from a stored empty value.
     */
    fun getMaintenancefee(): String = sp.getString(MAINTENANCEFEE, null) ?: ""

    fun setReserveTime(reserveTime: String?) = put(RESERVE_TIME, reserveTime)

    fun setCancelReservenum(cancelReservenum: String?) = put(CANCEL_RESERVENUM, cancelReservenum)

    fun getCancelReservenum(): String = sp.getString(CANCEL_RESERVENUM, null) ?: ""

    fun setGuidance(guidance: String?) = put(GUIDANCE, guidance)

    fun setReturndeposittime(returndeposittime: String?) = put(RETURNDEPOSITTIME, returndeposittime)

    fun getReturndeposittime(): String = sp.getString(RETURNDEPOSITTIME, null) ?: ""
}

package com.welteza.tezhicar.activity

import android.content.Intent
import android.support.design.widget.TabLayout
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.amap.api.navi.AMapNaviListener
import com.amap.api.services.route.RouteSearch
import com.welteza.tezhicar.R
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.bean.Rule
import com.welteza.tezhicar.bean.RuleDay
import com.welteza.tezhicar.bean.RuleDaytime
import com.welteza.tezhicar.bean.RuleMonth
import com.welteza.tezhicar.bean.RuleWeek
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.ToastUtil
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : CheckPermissionsActivity(), LocationSource,
        AMapLocationListener, View.OnClickListener, TabLayout.OnTabSelectedListener, AMapNaviListener, RouteSearch.OnRouteSearchListener {

        /**
         * This is set only by a successful reserveCar response; reading it earlier throws
         * UninitializedPropertyAccessException. Each later successful response replaces it.
         */
        lateinit var mStatusCar: Car

        /**
         * Asks the server for the user's current reservation or ride. The result becomes
         * mStatusCar and sets the order and use-car views to match the returned state.
         */
        private fun reserveCar() {
                HttpRequestManager.reserveCar(ResultCallback(object : ResponseListener() {
                        override fun onSuccess(result: Any?) {
                                // Any exception in this block (a missing JSON key, a non-numeric
                                // status, a cast failure) skips the rest and goes to the catch
                                // below. The catch hides both order panels, shows the use-car and
                                // book-car buttons and clears the route, so bad data resets the
                                // screen.
                                try {
                                        val obj = JSONObject(result.toString())
                                        // A top-level status of 1 means the request succeeded. Any
                                        // other value is treated as a failure with a msg and a
                                        // code.
                                        val mSucuess = obj.getInt("status")
                                        Log.e("aa", "obj ---------reserveCar------------- $obj")
                                        if (mSucuess == 1) {
                                                val data = obj.getJSONObject("data")
                                                // This is the order state inside data, separate from
                                                // the top-level request status above. It is compared
                                                // with toInt(), so a non-numeric value throws
                                                // NumberFormatException and falls into the outer
                                                // catch.
                                                val status = data.getString("status")

                                                val billingRule = data.getJSONObject("billingRule")
                                                val is_special_car = billingRule.getString("is_special_car")
                                                // This is a string comparison with "1". Any other
                                                // value, including "0", goes through the rule-array
                                                // path. A missing key throws and goes to the outer
                                                // catch.
                                                if (is_special_car == "1") {
                                                        // This reads billingRule again; it is the same
                                                        // object already held in billingRule.
                                                        val special_car_rules = data.getJSONObject("billingRule").getJSONObject("special_car_rules")
                                                        // Only state 2 reads starttime and routeId, so a
                                                        // response in another state may leave them out
                                                        // without failing. The special-car build takes its
                                                        // pricing from special_car_rules and sets no rule
                                                        // list.
                                                        if (status.toInt() == 2) {
                                                                mStatusCar = Car.Builder()
                                                                        .starttime(data.getString("starttime"))
                                                                        .id(data.getString("id"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .battery(data.getString("battery"))
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .routeId(data.getString("routeId"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .img(data.getString("img"))
                                                                        .type(special_car_rules.getString("type"))
                                                                        .title(special_car_rules.getString("title"))
                                                                        .days(special_car_rules.getString("days"))
                                                                        .freetime(special_car_rules.getString("freetime"))
                                                                        .is_special_car(is_special_car)
                                                                        .price(special_car_rules.getString("price"))
                                                                        .build()
                                                        } else {
                                                                // Built without starttime and routeId, which are
                                                                // read only for state 2.
                                                                mStatusCar = Car.Builder()
                                                                        .id(data.getString("id"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .battery(data.getString("battery"))
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .img(data.getString("img"))
                                                                        .type(special_car_rules.getString("type"))
                                                                        .title(special_car_rules.getString("title"))
                                                                        .days(special_car_rules.getString("days"))
                                                                        .freetime(special_car_rules.getString("freetime"))
                                                                        .is_special_car(is_special_car)
                                                                        .price(special_car_rules.getString("price"))
                                                                        .build()
                                                        }
                                                } else {
                                                        // In the non-special path each element of the rule
                                                        // array becomes one Rule, kept in server order. Any
                                                        // element whose day, week or month sub-rule is
                                                        // absent gets null for that part.
                                                        val rule: JSONArray = (data.getJSONObject("billingRule")).getJSONArray("rule")
                                                        val ruleList: MutableList<Rule> = ArrayList()
                                                        run {
                                                                var i = 0
                                                                // len is the last index, so the loop runs for i =
                                                                // 0..length-1. An empty array gives len = -1, the
                                                                // loop is skipped, and ruleList stays empty.
                                                                val len = rule.length() - 1
                                                                while (i <= len) {
                                                                        // The cast throws ClassCastException if an element
                                                                        // is not a JSON object, which aborts the whole parse
                                                                        // through the outer catch.
                                                                        val `object`: JSONObject = rule.get(i) as JSONObject
                                                                        val timetype: String = `object`.getString("timetype")
                                                                        val daytime_rule: JSONArray = `object`.getJSONArray("daytime_rule")
                                                                        val ruleDaytimeList: MutableList<RuleDaytime> = ArrayList()
                                                                        run {
                                                                                var j = 0
                                                                                // The same inclusive-bound pattern applies here: an
                                                                                // empty daytime_rule gives an empty ruleDaytimeList,
                                                                                // not an error.
                                                                                val len1 = daytime_rule.length() - 1
                                                                                while (j <= len1) {
                                                                                        val o: JSONObject = daytime_rule.get(j) as JSONObject

                                                                                        val ruleDaytime = RuleDaytime.Builder()
                                                                                                .starttime(o.getString("starttime"))
                                                                                                .endtime(o.getString("endtime"))
                                                                                                .premin_money(o.getString("premin_money"))
                                                                                                .prekm_money(o.getString("prekm_money"))
                                                                                                .start_money(o.getString("start_money"))
                                                                                                .enable_min_short(o.getString("enable_min_short"))
                                                                                                .enable_start_free(o.getString("enable_start_free"))
                                                                                                .start_free_min(o.getString("start_free_min"))
                                                                                                .type(o.getString("type"))
                                                                                                .title(o.getString("title"))
                                                                                                .build()

                                                                                        ruleDaytimeList.add(ruleDaytime)
                                                                                        j++
                                                                                }
                                                                        }

                                                                        // Day, week and month rules are optional; a missing one stays null
                                                                        var ruleDay: RuleDay? = null
                                                                        // If day_rule or any one of its five fields is
                                                                        // missing, no partial RuleDay is kept; ruleDay stays
                                                                        // null and parsing goes on with the next sub-rule.
                                                                        try {
                                                                                ruleDay = RuleDay.Builder()
                                                                                        .day_money(`object`.getJSONObject("day_rule").getString("day_money"))
                                                                                        .day_limit_km(`object`.getJSONObject("day_rule").getString("day_limit_km"))
                                                                                        .over_km_money(`object`.getJSONObject("day_rule").getString("over_km_money"))
                                                                                        .type(`object`.getJSONObject("day_rule").getString("type"))
                                                                                        .title(`object`.getJSONObject("day_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {
                                                                                e.printStackTrace()
                                                                        }


                                                                        // The week rule follows the same rule as the day
                                                                        // rule: one missing field leaves the whole week rule
                                                                        // null. Unlike day_rule, a failure here is not
                                                                        // printed.
                                                                        var week: RuleWeek? = null
                                                                        try {
                                                                                week = RuleWeek.Builder()
                                                                                        .week_money(`object`.getJSONObject("week_rule").getString("week_money"))
                                                                                        .week_limit_km(`object`.getJSONObject("week_rule").getString("week_limit_km"))
                                                                                        .over_km_money(`object`.getJSONObject("week_rule").getString("over_km_money"))
                                                                                        .type(`object`.getJSONObject("week_rule").getString("type"))
                                                                                        .title(`object`.getJSONObject("week_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {

                                                                        }

                                                                        // The month rule also becomes null as a whole if
                                                                        // anything in it is missing, and the exception is
                                                                        // not printed.
                                                                        var month: RuleMonth? = null
                                                                        try {
                                                                                month = RuleMonth.Builder()
                                                                                        .month_money(`object`.getJSONObject("month_rule").getString("month_money"))
                                                                                        .month_limit_km(`object`.getJSONObject("month_rule").getString("month_limit_km"))
                                                                                        .over_km_money(`object`.getJSONObject("month_rule").getString("over_km_money"))
                                                                                        .type(`object`.getJSONObject("month_rule").getString("type"))
                                                                                        .title(`object`.getJSONObject("month_rule").getString("title"))
                                                                                        .build()
                                                                        } catch (e: Exception) {

                                                                        }

                                                                        // day_rule, week_rule and month_rule may be null
                                                                        // here. Only timetype and daytime_rule are certain
                                                                        // to be present.
                                                                        val r = Rule.Builder()
                                                                                .timetype(timetype)
                                                                                .daytime_rule(ruleDaytimeList)
                                                                                .day_rule(ruleDay)
                                                                                .week_rule(week)
                                                                                .month_rule(month)
                                                                                .build()
                                                                        ruleList.add(r)
                                                                        i++
                                                                }
                                                        }

                                                        // As in the special-car path, starttime and routeId
                                                        // are read only for state 2. These builds also carry
                                                        // address, time, money, status and the parsed rule
                                                        // list, which the special-car builds do not.
                                                        if (status.toInt() == 2) {
                                                                mStatusCar = Car.Builder()
                                                                        .starttime(data.getString("starttime"))
                                                                        .id(data.getString("id"))
                                                                        .is_special_car(is_special_car)
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .routeId(data.getString("routeId"))
                                                                        .battery(data.getString("battery"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .address(data.getString("address"))
                                                                        .time(data.getString("time"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .money(data.getString("money"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .status(data.getString("status"))
                                                                        .img(data.getString("img"))
                                                                        .rule(ruleList)
                                                                        .build()
                                                        } else {
                                                                // This is the same as the state-2 build minus
                                                                // starttime and routeId.
                                                                mStatusCar = Car.Builder()
                                                                        .id(data.getString("id"))
                                                                        .is_special_car(is_special_car)
                                                                        .carStyle(data.getString("carStyle"))
                                                                        .battery(data.getString("battery"))
                                                                        .lat(data.getString("lat"))
                                                                        .lng(data.getString("lng"))
                                                                        .renewal(data.getString("renewal"))
                                                                        .car_type(data.getString("car_type"))
                                                                        .carNumber(data.getString("carNumber"))
                                                                        .address(data.getString("address"))
                                                                        .time(data.getString("time"))
                                                                        .routeTime(data.getString("routeTime"))
                                                                        .money(data.getString("money"))
                                                                        .maintenancefee(data.getString("maintenancefee"))
                                                                        .chargeType(data.getString("chargeType"))
                                                                        .status(data.getString("status"))
                                                                        .img(data.getString("img"))
                                                                        .rule(ruleList)
                                                                        .build()
                                                        }
                                                }
                                                // mStatusCar has been assigned on every path that
                                                // reaches here, so the lateinit read is safe at this
                                                // point. Only states 1, 2 and 3 change the screen;
                                                // any other state builds the car but leaves the UI
                                                // as it is.
                                                when (status.toInt()) {
                                                        1 -> {
                                                                // retainTime is read only in state 1, so other
                                                                // states do not need it in the response.
                                                                val retainTime = data.getString("retainTime")
                                                                showOrderDialog(mStatusCar, retainTime)
                                                                (findViewById<View>(R.id.fl_order2) as FrameLayout).visibility = View.GONE
                                                        }
                                                        2 -> {
                                                                (findViewById<View>(R.id.fl_order2) as FrameLayout).visibility = View.GONE
                                                                try {
                                                                        if (orderDialog != null) {
                                                                                // The dialog may exist but already be closed;
                                                                                // dismiss runs only while it is showing.
                                                                                if (orderDialog?.isShowing!!) {
                                                                                        // The flag is set before dismiss, so code that runs
                                                                                        // on dismissal already sees it set.
                                                                                        isFinished = true
                                                                                        orderDialog?.dismiss()
                                                                                }
                                                                        }

                                                                        (findViewById<View>(R.id.fl_usecar) as FrameLayout).visibility = View.GONE
                                                                        (findViewById<View>(R.id.btn_usecar) as Button).visibility = View.VISIBLE
                                                                        (findViewById<View>(R.id.btn_book_car) as Button).visibility = View.VISIBLE
                                                                        // An exception anywhere in this try is only printed.
                                                                        // Views already changed stay changed, and the rest
                                                                        // of the block is skipped.
                                                                        clearRoute()
                                                                } catch (e: Exception) {
                                                                        e.printStackTrace()
                                                                }

                                                                // This sits outside the try, so the use-car dialog
                                                                // opens even if resetting the views above failed.
                                                                showUserCarDialog()
                                                        }
                                                        3 -> {
                                                                (findViewById<View>(R.id.fl_usecar) as FrameLayout).visibility = View.GONE
                                                                (findViewById<View>(R.id.btn_usecar) as Button).visibility = View.VISIBLE
                                                                (findViewById<View>(R.id.btn_book_car) as Button).visibility = View.VISIBLE
                                                                clearRoute()
                                                                // State 3 resets the same views as state 2, then
                                                                // fills the second order panel instead of showing a
                                                                // dialog.
                                                                setOrder2(mStatusCar)
                                                        }
                                                }
                                        } else {
                                                // The failure branch reads msg and code with
                                                // getString, so a failure response missing either
                                                // one throws into the outer catch.
                                                val msg = obj.getString("msg")
                                                val code = obj.getString("code")

                                                // Code 110015 sends the user back to the login screen
                                                if (code == "110015") {
                                                        ToastUtil.showToast(this@MainActivity, msg)
                                                        // The message is shown first. Then this activity
                                                        // finishes, so the user cannot go back to it from
                                                        // the login screen.
                                                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                                                        finish()
                                                } else {
                                                        // Every other failure code shows the message and
                                                        // leaves the screen unchanged.
                                                        ToastUtil.showToast(this@MainActivity, msg)
                                                }
                                        }
                                } catch (e: Exception) {
                                        (findViewById<View>(R.id.fl_order2) as FrameLayout).visibility = View.GONE
                                        e.printStackTrace()
                                        (findViewById<View>(R.id.fl_usecar) as FrameLayout).visibility = android.view.View.GONE
                                        (findViewById<View>(R.id.btn_usecar) as Button).visibility = android.view.View.VISIBLE
                                        (findViewById<View>(R.id.btn_book_car) as Button).visibility = android.view.View.VISIBLE
                                        clearRoute()
                                }

                        }

                        // A failed request changes nothing: no message, no UI reset, and
                        // mStatusCar keeps any earlier value.
                        override fun onFailure(error: Any?) {

                        }
                }))
        }
}

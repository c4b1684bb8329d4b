/*
 * Shows a car-confirmation screen for the car whose id arrives in the "carId" intent extra. On
 * create it fetches that car, fills the header, and builds a grid of billing-plan tabs (recomList)
 * from the response: either one special-car plan, or any day, week and month plans followed by a
 * daytime plan. Tapping a tab stores its index in selsetPos and shows the panel for that plan's
 * type code. The use button sends the selected plan's id, plus an optional maintenance fee, and
 * closes the screen on status 1. A receiver registered in onCreate and removed in onDestroy
 * finishes the screen when a broadcast's "data" extra is "1".
 */
package com.welteza.tezhicar.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.welteza.tezhicar.R
import com.welteza.tezhicar.adapter.FeeChildAdapter
import com.welteza.tezhicar.adapter.MalfunctionTypeAdapter
import com.welteza.tezhicar.bean.Car
import com.welteza.tezhicar.bean.Coupon
import com.welteza.tezhicar.bean.Rule
import com.welteza.tezhicar.bean.RuleDay
import com.welteza.tezhicar.bean.RuleDaytime
import com.welteza.tezhicar.bean.RuleMonth
import com.welteza.tezhicar.bean.RuleWeek
import com.welteza.tezhicar.dialog.SimpleDialog
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback
import com.welteza.tezhicar.util.SharePreferenceManager
import com.welteza.tezhicar.util.ToastUtil
import kotlinx.android.synthetic.main.activity_ding.*
import org.json.JSONObject

class DingActivity : AppCompatActivity(), View.OnClickListener {


    lateinit var feeAdapter: FeeChildAdapter
    lateinit var malfunctiontypeAdapter: MalfunctionTypeAdapter
    /**
     * Set only in setSpecialCar, from the special-car type code parsed as an int.
     */
    var position = -1
    var isChecked = false
    // 在调用onCreate方法后, 会启动一个广播接收器, 用于接收可能退出activity的广播信息
    val action = "jason.broadcast.action"
    /**
     * Built only in the non-special branch of confirmationCar, yet the grid handler reads it for
     * tab ids 1 to 4.
     */
    lateinit var mRule2: Rule
    lateinit var ruledaytimeList: ArrayList<RuleDaytime>
    lateinit var car: Car
    /**
     * This and the next three fields are filled only when is_special_car is "1". Tab id 5 reuses
     * them to redraw the special panel.
     */
    lateinit var title_spe: String
    lateinit var days_spe: String
    lateinit var freetime_spe: String
    lateinit var price_spe: String
    lateinit var type_special: String
    lateinit var is_special_car: String
    /**
     * These three type strings start empty in initData. Each is overwritten, and becomes a tab id,
     * only when the matching rule object is present in the response.
     */
    lateinit var day_rule_type: String
    lateinit var week_rule_type: String
    lateinit var month_rule_type: String
    lateinit var mRule: Rule
    /**
     * Backing list for the grid, shared with malfunctiontypeAdapter. Each Coupon's id holds a plan
     * type code, which the grid handler parses as an int and useCar sends as plan_id. Its time
     * holds the tab label.
     */
    var recomList = ArrayList<Coupon>()

    /**
     * Only hides the rule panels: the when has no branches, so no view id triggers anything
     * further.
     */
    override fun onClick(v: View?) {
        resetBtn()
        when (v!!.id) {

        }
    }

    /**
     * Hides all three rule panels and the daytime list so that a caller can then show just the one
     * that applies.
     */
    private fun resetBtn() {
        ll_day_rule.visibility = View.GONE
        ll_month_rule.visibility = View.GONE
        ll_week_rule.visibility = View.GONE
        listview.visibility = View.GONE
    }

    /**
     * Order matters here. The layout must be set before any synthetic view is touched, and
     * initView must run before initData, because the network callback uses the lateinit
     * malfunctiontypeAdapter created in initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ding)
        initTitle()
        // 启动广播，监听可能退出该activity的广播
        val filter = IntentFilter(action)
        registerReceiver(broadcastReceiver, filter)
        initView()
        initData()

    }

    /**
     * The rule-type fields are set to empty strings first, so they hold a value even when the
     * response lacks those rules.
     */
    private fun initData() {
        is_special_car = ""
        type_special = ""
        day_rule_type = ""
        week_rule_type = ""
        month_rule_type = ""
        confirmationCar()
    }

    private fun confirmationCar() {

        // The same "carId" extra is sent again in useCar.
        HttpRequestManager.confirmationCar(intent.getStringExtra("carId"), ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {

                try {
                    val json = JSONObject(result.toString())
                    // Status 1 means success; any other status shows the server's msg. A missing
                    // key or a non-JSON body throws and ends in the no-network toast at the
                    // bottom.
                    val status = json.getInt("status")
                    if (status == 1) {
                        resetBtn()
                        val data = json.getJSONObject("data")
                        val carNumber = data.getString("carNumber")
                        val carStyle = data.getString("carStyle")
                        val car_type = data.getString("car_type")
                        val renewal = data.getString("renewal")

                        tv_carnum.text = "$carNumber($carStyle)"
                        tv_car_type.text = car_type
                        tv_renewal.text = "续航约${renewal}公里"


                        // 车费计费规则
                        val billingRule = data.getJSONObject("billingRule")

                        // 是否是特殊车辆
                        is_special_car = billingRule.getString("is_special_car")
                        // 判断是否是特殊车辆
                        if (is_special_car == "1") {
                            // 特殊车辆车费计费规则
                            val special_car_rules = billingRule.getJSONObject("special_car_rules")
                            type_special = special_car_rules.getString("type")
                            title_spe = special_car_rules.getString("title") // 标题
                            days_spe = special_car_rules.getString("days")// 会员可免费使用频率
                            freetime_spe = special_car_rules.getString("freetime")// 免费时间
                            price_spe = special_car_rules.getString("price")// 价钱/分钟
                            // setSpecialCar also parses type_special as an int, so a non-numeric
                            // type throws and is caught by the outer catch. The single tab added
                            // next is preselected at index 0, which lets useCar send it without a
                            // tap.
                            setSpecialCar(title_spe, days_spe, freetime_spe, price_spe)
                            recomList.add(Coupon.Builder().id(type_special).time(title_spe).build())
                            malfunctiontypeAdapter.notifyDataSetChanged()
                            malfunctiontypeAdapter.change(0)
                            selsetPos = 0
                        } else {
                            // 一般计费规则

                            val rule = billingRule.getJSONObject("rule")

                            // daytime_rule is required: if it is missing, getJSONArray throws and
                            // the rest of this branch is skipped, including the tabs and mRule2.
                            val jsonArr = rule.getJSONArray("daytime_rule")

                            ruledaytimeList = ArrayList()

                            // When the array is empty, the range 0..-1 is empty, so the list stays
                            // empty.
                            for (i in 0..(jsonArr.length() - 1)) {
                                val obj = jsonArr.get(i) as JSONObject
                                val ruledaytime = RuleDaytime.Builder().starttime(obj.getString("starttime"))
                                        .endtime(obj.getString("endtime"))
                                        .premin_money(obj.getString("premin_money")).prekm_money(obj.getString("prekm_money"))
                                        .start_money(obj.getString("start_money")).enable_min_short(obj.getString("enable_min_short"))
                                        .enable_start_free(obj.getString("enable_start_free")).start_free_min(obj.getString("start_free_min"))
                                        .type(obj.getString("type"))
                                        .title(obj.getString("title"))
                                        .build()

                                ruledaytimeList.add(ruledaytime)

                            }

                            // Each optional rule is probed on its own. A missing key throws, the
                            // empty catch swallows it, and no tab is added. For example, a
                            // response with only week_rule yields a week tab followed by the
                            // daytime tab.
                            try {
                                day_rule_type = rule.getJSONObject("day_rule").getString("type")
                                recomList.add(Coupon.Builder().id(day_rule_type).time("日收费").build())
                            } catch (e: Exception) {
                            }
                            try {
                                week_rule_type = rule.getJSONObject("week_rule").getString("type")
                                recomList.add(Coupon.Builder().id(week_rule_type).time("周收费").build())
                            } catch (e: Exception) {
                            }
                            try {
                                month_rule_type = rule.getJSONObject("month_rule").getString("type")
                                recomList.add(Coupon.Builder().id(month_rule_type).time("月收费").build())
                            } catch (e: Exception) {
                            }

                            // 天计费规则
                            var day_rule: RuleDay? = null
                            // This build needs every field, while the tab above needs only type.
                            // So a day_rule that lacks day_money still gets a tab, but day_rule
                            // stays null here and setDay then just hides the day panel.
                            try {
                                day_rule = RuleDay.Builder().day_money(rule.getJSONObject("day_rule").getString("day_money"))
                                        .day_limit_km(rule.getJSONObject("day_rule").getString("day_limit_km"))
                                        .over_km_money(rule.getJSONObject("day_rule").getString("over_km_money"))
                                        .type(rule.getJSONObject("day_rule").getString("type"))
                                        .title(rule.getJSONObject("day_rule").getString("title"))
                                        .build()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // 周计费规则
                            var week_rule: RuleWeek? = null
                            try {
                                week_rule = RuleWeek.Builder()
                                        .week_money(rule.getJSONObject("week_rule").getString("week_money"))
                                        .week_limit_km(rule.getJSONObject("week_rule").getString("week_limit_km"))
                                        .over_km_money(rule.getJSONObject("week_rule").getString("over_km_money"))
                                        .type(rule.getJSONObject("week_rule").getString("type"))
                                        .title(rule.getJSONObject("week_rule").getString("title"))
                                        .build()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // 月计费规则
                            var month_rule: RuleMonth? = null
                            try {
                                month_rule = RuleMonth.Builder()
                                        .month_money(rule.getJSONObject("month_rule").getString("month_money"))
                                        .month_limit_km(rule.getJSONObject("month_rule").getString("month_limit_km"))
                                        .over_km_money(rule.getJSONObject("month_rule").getString("over_km_money"))
                                        .type(rule.getJSONObject("month_rule").getString("type"))
                                        .title(rule.getJSONObject("month_rule").getString("title"))
                                        .build()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Bundles all parsed rules so the grid handler can pick the one
                            // matching a tapped tab.
                            mRule2 = Rule.Builder().daytime_rule(ruledaytimeList).day_rule(day_rule)
                                    .week_rule(week_rule).month_rule(month_rule).build()
                            // The daytime tab is appended last and preselected. With day and month
                            // present, recomList is [day, month, daytime] and selsetPos becomes 2.
                            // With no daytime entries, nothing is preselected and selsetPos stays
                            // -1.
                            if (ruledaytimeList.size > 0) {
                                recomList.add(Coupon.Builder().id(ruledaytimeList[0].type).time("公里 + 时间").build())
                                malfunctiontypeAdapter.change(recomList.size - 1)
                                selsetPos = recomList.size - 1
                                setDayTime(mRule2)
                            }
                            // Notifies once, after all tabs are added, so the grid shows the full
                            // list.
                            malfunctiontypeAdapter.notifyDataSetChanged()


                        }


                    } else {
                        // 获得提示内容
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@DingActivity, msg)
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showNoNetToast(this@DingActivity)
                }

            }

            // Transport failures are not reported, and the grid is left as it was.
            override fun onFailure(error: Any?) {

            }
        }))
    }


    /**
     * Shows the month panel and hides the list and other panels. A null rule hides only the month
     * panel and leaves the others as they were.
     */
    private fun setMonth(month_rule: RuleMonth?) {
        if (month_rule != null) {
            ll_month_rule.visibility = View.VISIBLE
            listview.visibility = View.GONE
            ll_day_rule.visibility = View.GONE
            ll_week_rule.visibility = View.GONE
            tv_month_rule_title.text = month_rule.title
            tv_month_rule_tips1.text = "每月" + month_rule.month_money + "元，每天限制" + month_rule.month_limit_km + "公里"
            tv_month_rule_tips2.text = "超出限制每公里按" + month_rule.over_km_money + "元收费"
        } else {
            ll_month_rule.visibility = View.GONE
        }
    }

    /**
     * Same pattern as setMonth, for the week panel.
     */
    private fun setWeek(week_rule: RuleWeek?) {
        if (week_rule != null) {
            ll_week_rule.visibility = View.VISIBLE
            listview.visibility = View.GONE
            ll_day_rule.visibility = View.GONE
            ll_month_rule.visibility = View.GONE
            tv_week_rule_title.text = week_rule.title
            tv_week_rule_tips1.text = "每周" + week_rule.week_money + "元，每天限制" + week_rule.week_limit_km + "公里"
            tv_week_rule_tips2.text = "超出限制每公里按" + week_rule.over_km_money + "元收费"
        } else {
            ll_week_rule.visibility = View.GONE
        }
    }

    /**
     * Same pattern as setMonth, for the day panel.
     */
    private fun setDay(day_rule: RuleDay?) {
        if (day_rule != null) {
            ll_day_rule.visibility = View.VISIBLE
            listview.visibility = View.GONE
            ll_week_rule.visibility = View.GONE
            ll_month_rule.visibility = View.GONE
            tv_day_rule_title.text = day_rule.title
            tv_day_rule_tips1.text = "每天" + day_rule.day_money + "元，每天限制" + day_rule.day_limit_km + "公里"
            tv_day_rule_tips2.text = "超出限制每公里按" + day_rule.over_km_money + "元收费"
        } else {
            ll_day_rule.visibility = View.GONE
        }
    }

    /**
     * Creates a fresh FeeChildAdapter from the daytime rule list on each call, then shows the list
     * in place of the rule panels.
     */
    private fun setDayTime(mRule: Rule?) {
        if (mRule != null) {
            feeAdapter = FeeChildAdapter(this, mRule.daytime_rule!!)
            listview.setAdapter(feeAdapter)
            listview.visibility = View.VISIBLE
            ll_day_rule.visibility = View.GONE
            ll_week_rule.visibility = View.GONE
            ll_month_rule.visibility = View.GONE
        }
    }

    /**
     * Reuses the day panel's title and tip views for the special-car text and adds the return
     * reminder. It does not hide the list or the week and month panels.
     */
    private fun setSpecialCar(title: String, days: String, freetime: String, price: String) {
        ll_day_rule.visibility = View.VISIBLE
        tv_day_rule_title.text = title
        tv_day_rule_tips1.text = "会员可免费使用频率：" + days + "天1次\n每次免费时长：" + freetime + "分钟"
        tv_day_rule_tips2.text = "超过免费时长，按每分钟" + price + "元收费"
        tv_special_car_tips.text = "请按时还车，以免高额收费"
        position = Integer.parseInt(type_special)
        ll_day_rule.visibility = View.VISIBLE
    }

    /**
     * Index into recomList of the selected tab; -1 means none.
     */
    var selsetPos = -1

    private fun useCar() {
        // selsetPos starts at -1 and must index recomList. It is set by the initial load (only
        // when a tab was preselected there) or by a grid tap; until then the press is refused.
        if (selsetPos < 0) return
        // The plan id sent to the server is the tab's type code, not its grid index.
        val plan_id = recomList.get(selsetPos).id
        // Sends "0" unless the box is checked. When it is, it sends the stored fee, the same value
        // initView shows in tv_maintenancefee.
        var maintenancefee = "0"
        if (cb_maintenance.isChecked){
            maintenancefee = SharePreferenceManager.getMaintenancefee()
        }
        // The loading dialog is cancelled in both callbacks, so it closes whether or not the
        // request gets a response.
        SimpleDialog.showLoadingHintDialog(this@DingActivity)
        HttpRequestManager.useCar(intent.getStringExtra("carId"), plan_id,maintenancefee, ResultCallback(object : ResponseListener {
            override fun onSuccess(result: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
                try {
                    val json = JSONObject(result.toString())
                    val status = json.getInt("status")
                    // Only status 1 closes the screen. Other statuses show msg and leave the
                    // screen open for another attempt, while parse errors are only logged.
                    if (status == 1) {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@DingActivity, msg)
                        finish()
                    } else {
                        val msg = json.getString("msg")
                        ToastUtil.showToast(this@DingActivity, msg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(error: Any?) {
                SimpleDialog.cancelLoadingHintDialog()
            }
        }))
    }


    private fun initView() {
        malfunctiontypeAdapter = MalfunctionTypeAdapter(this@DingActivity, recomList)
        gv_malfunctiontype.setAdapter(malfunctiontypeAdapter)
        // Stores the index, then dispatches on the tab's type code: 1 is daytime, 2 is day, 3 is
        // week, 4 is month and 5 is special. Any other code only updates the selection. The codes
        // come from the server's type strings, so this mapping holds only while they use these
        // numbers.
        gv_malfunctiontype.setOnItemClickListener { parent, view, position, id ->
            malfunctiontypeAdapter.change(position)
            selsetPos = position
            when (Integer.parseInt(recomList.get(position).id)) {
                1 -> {
                    setDayTime(mRule2)
                }
                2 -> {
                    setDay(mRule2.day_rule)
                }
                3 -> {
                    setWeek(mRule2.week_rule)
                }
                4 -> {
                    setMonth(mRule2.month_rule)
                }
                5 -> {
                    setSpecialCar(title_spe, days_spe, freetime_spe, price_spe)
                }
            }

        }
        // Fee display and use button are wired once here. The fee shown is read from preferences
        // at setup.
        btn_usecar.setOnClickListener {
            useCar()
        }
        tv_maintenancefee.text = "￥"+SharePreferenceManager.getMaintenancefee()+"元"
    }

    /**
     * Sets the fixed header text, hides the skip button and makes back finish the screen.
     */
    private fun initTitle() {
        tv_title.text = "确认用车"
        ib_skip.visibility = View.GONE
        ib_back.setOnClickListener { finish() }
    }

    // 如果在onCreate中运行了广播监听器, 则需要在onDestroy中注销该监听器
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(broadcastReceiver)
    }

    // 监听广播消息来退出该Activity
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // Finishes only when the "data" extra equals "1". Other values, or a missing "data"
            // key, are ignored.
            val data = intent.extras.getString("data")
            if (data != null) {
                if (data == "1") {
                    finish()
                }
            }
        }
    }
}

/*
 * Shows either a notice list (position 0) or an activity list (position 1), each held in its own
 * `ArrayList` of `MessageInfo` and shown through a matching adapter. `onCreate` reads the
 * position, `onCreateView` shows the right `ListView` and builds its adapter over the current
 * list, and every `onResume` fetches fresh data through `HttpRequestManager`. The success callback
 * clears and refills that same list object and then notifies the adapter, so the adapter must
 * already exist when a response arrives. A tap on a row opens `ActivityActivity`: notices pass
 * type 0 and the item id, and activities pass type 1 with the title and content.
 */
package com.welteza.tezhicar.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView

import com.welteza.tezhicar.R
import com.welteza.tezhicar.activity.ActivityActivity
import com.welteza.tezhicar.adapter.ActivityAdapter
import com.welteza.tezhicar.adapter.NoticeAdapter
import com.welteza.tezhicar.bean.MessageInfo
import com.welteza.tezhicar.okhttp.HttpRequestManager
import com.welteza.tezhicar.okhttp.ResponseListener
import com.welteza.tezhicar.okhttp.ResultCallback

import org.json.JSONObject

class MessageFragment : Fragment() {
    private var mPosition: Int? = null
    private var userid: String? = null

    private var mListener: OnFragmentInteractionListener? = null
    lateinit var activityAdapter: ActivityAdapter
    lateinit var noticeAdapter: NoticeAdapter
    private var noticeList = ArrayList<MessageInfo>()
    private var activityList = ArrayList<MessageInfo>()

    lateinit var lv_message_notice: ListView
    lateinit var lv_message_activity: ListView
    lateinit var fl_no_violation: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mPosition = it.getInt(ARG_POSITION,0)
            userid = it.getString("userid")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_message, container, false)
        initView(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initData() {
        // Any position other than 0, including null, fetches activities. `initView` builds the
        // activity adapter only for position 1.
        when(mPosition){
            0-> {
               message()
            }
            else-> {
                activity()
            }
        }
    }

    fun getNoticeList(): ArrayList<MessageInfo> {
        return noticeList
    }

    /**
     * Replaces the field itself rather than its contents. The click listeners and fetch callbacks
     * read the field when they run, while an adapter already built holds the list the field had
     * when `initView` ran.
     */
    fun setNoticeList(noticeList: ArrayList<MessageInfo>) {
        this.noticeList = noticeList
    }

    fun getActivityList(): ArrayList<MessageInfo> {
        return activityList
    }

    fun setActivityList(activityList: ArrayList<MessageInfo>) {
        this.activityList = activityList
    }

    private fun initView(view: View){
        fl_no_violation = view.findViewById(R.id.fl_no_violation)
        lv_message_notice = view.findViewById(R.id.lv_message_notice)
        lv_message_activity = view.findViewById(R.id.lv_message_activity)

        // The empty-state frame is hidden for both positions.
        fl_no_violation.visibility = View.GONE
        when(mPosition){
            0-> {
                lv_message_notice.visibility = View.VISIBLE
                lv_message_activity.visibility = View.GONE
                // `activity` is non-null here because `onCreateView` runs only while the fragment
                // is attached.
                noticeAdapter = NoticeAdapter(activity as Context, noticeList)
                lv_message_notice.adapter = noticeAdapter
                noticeAdapter.notifyDataSetChanged()
                lv_message_notice.setOnItemClickListener { _, _, position, _ ->
                    val intent = Intent()
                    intent.setClass(activity as Context,ActivityActivity::class.java)
                    intent.putExtra("type",0)
                    // Indexes `noticeList` by the clicked row, so rows must map one-to-one, in
                    // order, onto this list.
                    val info = noticeList[position]
                    intent.putExtra("id",info.id)
                    startActivity(intent)
                }
            }
            1-> {
                lv_message_notice.visibility = View.GONE
                lv_message_activity.visibility = View.VISIBLE
                activityAdapter = ActivityAdapter(activity as Context, activityList)
                lv_message_activity.adapter = activityAdapter
                activityAdapter.notifyDataSetChanged()
                lv_message_activity.setOnItemClickListener { _, _, position, _ ->
                    val info = activityList[position]
                    val intent = Intent()
                    intent.setClass(activity as Context,ActivityActivity::class.java)
                    intent.putExtra("type",1)
                    intent.putExtra("title",info.title)
                    intent.putExtra("content", info.content)
                    startActivity(intent)
                }
            }
        }
    }

    private fun message(){
        // The notice list is replaced only when status is 1 and `data` has at least one item. An
        // empty array leaves the previous notices on screen.
        HttpRequestManager.message(ResultCallback(object : ResponseListener{
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status==1){
                        val jsonArray = obj.getJSONArray("data")
                        if (jsonArray.length()>0){
                            noticeList.clear()
                            if (jsonArray.length()>0)
                            (0..(jsonArray.length()-1)).forEach {
                                val item = jsonArray.get(it)
                                // A non-object element throws here, and `getString` throws on a
                                // missing key. Either exception jumps to the catch, keeping the
                                // items already added but skipping the notify.
                                item as JSONObject
                                noticeList.add(MessageInfo.Builder()
                                    .id(item.getString("id"))
                                    .title(item.getString("title"))
                                    .time(item.getString("time"))
                                    .content(item.getString("content"))
                                    .build())
                            }
                            // The notify happens after the whole array is copied, so the adapter
                            // sees the refreshed list in one step.
                            noticeAdapter.notifyDataSetChanged()
                        }
                    }else{
                        val msg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }

        }))
    }

    private fun activity(){
        HttpRequestManager.activity("0",ResultCallback(object : ResponseListener{
            override fun onSuccess(result: Any?) {
                try {
                    val obj = JSONObject(result.toString())
                    val status = obj.getInt("status")
                    if (status==1){
                        val jsonArray = obj.getJSONArray("data")
                        // Unlike the notice fetch, this clears the list before checking the
                        // length, so a status of 1 with an empty array empties the activity list.
                        activityList.clear()
                        if (jsonArray.length()>0)
                            (0..(jsonArray.length()-1)).forEach {
                                val item = jsonArray.get(it)
                                item as JSONObject
                                activityList.add(MessageInfo.Builder()
                                    .id(item.getString("id"))
                                    .title(item.getString("title"))
                                    .content(item.getString("content"))
                                    .alertImage(item.getString("alertImage"))
                                    .image(item.getString("image"))
                                    .build())
                            }
                        // Runs even when the array was empty, so the cleared list is shown.
                        activityAdapter.notifyDataSetChanged()
                    }else{
                        val msg = obj.getString("msg")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(error: Any?) {
            }

        }))
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The listener is set only when the host implements the interface, and `onDetach` clears
        // it again.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        private val ARG_POSITION = "param1"

        /**
         * Position chooses notices (0) or activities. The userid is stored with it so both survive
         * recreation of the fragment.
         */
        fun newInstance(position: Int, userid:String): MessageFragment {
            val fragment = MessageFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            args.putString("userid",userid)
            fragment.arguments = args
            return fragment
        }
    }
}

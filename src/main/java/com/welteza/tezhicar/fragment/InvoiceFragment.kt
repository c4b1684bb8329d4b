/*
 * Inflates the invoice layout and uses the position argument to decide whether the `fl_num` frame
 * is shown. `newInstance` packs position and userid into the arguments bundle, `onCreate` reads
 * them back, and `onCreateView` then runs `initView`. Because of that order, `mPosition` is
 * already set when the visibility is chosen.
 */
package com.welteza.tezhicar.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.welteza.tezhicar.R

/**
 * A simple [Fragment] subclass.
 *
 */
class InvoiceFragment : Fragment() {
    private var mPosition: Int? = null
    private var userid: String? = null

    lateinit var fl_num: FrameLayout
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // `getInt` falls back to 0 when the key is absent, so a missing position acts like
            // position 0. If there is no arguments bundle at all, `mPosition` stays null.
            mPosition = it.getInt(ARG_POSITION,0)
            userid = it.getString("userid")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_invoice, container, false)
        initView(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initData() {
        when(mPosition){
            0-> {

            }
            1-> {
            }
        }
    }

    private fun initView(view: View){
        fl_num = view.findViewById(R.id.fl_num)
        // Position 0 hides `fl_num` and 1 shows it. Any other value, or null, leaves whatever
        // visibility the layout gives it.
        when(mPosition){
            0-> {
                fl_num.visibility = View.GONE
            }
            1-> {
                fl_num.visibility = View.VISIBLE

            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The listener is kept only when the host context implements the interface; otherwise it
        // stays null.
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
         * Putting the values in the arguments bundle lets `onCreate` read them again when the
         * framework recreates the fragment.
         */
        fun newInstance(position: Int, userid:String): InvoiceFragment {
            val fragment = InvoiceFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            args.putString("userid",userid)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Supplies tab pages for either the invoice screen or the message screen, chosen by comparing
 * className with the simple names of InvoiceActivity and MessageActivity. Each of the two screens
 * has two titled tabs. getCount and getPageTitle read the matching title array, and getItem builds
 * a new fragment for the position with an empty second argument. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package com.welteza.tezhicar.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.InvoiceActivity;
import com.welteza.tezhicar.activity.MessageActivity;
import com.welteza.tezhicar.fragment.InvoiceFragment;
import com.welteza.tezhicar.fragment.MessageFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
    Context context;
    String className;
    private String[] titlesMessage;
    private String[] titlesInvoice;
    /**
     * Page count used only when className matches neither screen.
     */
    public final int COUNT = 2;
    /**
     * className must be non-null, since every method calls equals on it.
     */
    public PagerAdapter(Context context, FragmentManager fm,String className) {
        super(fm);
        this.className=className;
        this.context=context;
        titlesInvoice=new String[]{"个人","公司"};
        titlesMessage=new String[]{"通知消息","活动消息"};
    }

    @Override
    public Fragment getItem(int position) {
        if(className.equals(InvoiceActivity.class.getSimpleName())){
            return InvoiceFragment.Companion.newInstance(position,"");
        }else if(className.equals(MessageActivity.class.getSimpleName())){
            return MessageFragment.Companion.newInstance(position,"");
        }else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if(className.equals(InvoiceActivity.class.getSimpleName())){
            return titlesInvoice.length;
        }else if(className.equals(MessageActivity.class.getSimpleName())){
            return titlesMessage.length;
        }else {
            return COUNT;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(className.equals(InvoiceActivity.class.getSimpleName())){
            return  titlesInvoice[position];
        }else if(className.equals(MessageActivity.class.getSimpleName())){
            return titlesMessage[position];
        }else {
            return "";
        }
    }

    public View getTabView(int position) {
        // Inflates the same red tab layout for every position without a parent; position is not
        // used.
        return LayoutInflater.from(context).inflate(R.layout.layout_tab_red, null);
    }
    @Override
    public int getItemPosition(Object object) {
        // Makes the pager treat every existing page as gone on each data change and recreate it
        // through getItem.
        return POSITION_NONE;
    }
}

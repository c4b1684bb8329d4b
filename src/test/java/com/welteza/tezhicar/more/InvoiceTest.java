/*
 * Checks the invoice screen's two tabs, where only the company page shows the tax-number row, and
 * its records link, which opens a list of four records with the empty-list placeholder hidden.
 */
package com.welteza.tezhicar.more;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.InvoiceActivity;
import com.welteza.tezhicar.activity.InvoiceRecordActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InvoiceTest extends MoreBase {

    /** The invoice screen's entry (the journey screen's "发票") is hidden, so the screen is started directly. */
    @Test
    public void personalTabAsksNoTaxNumberCompanyTabDoesAndRecordsOpen() {
        InvoiceActivity invoice = start(InvoiceActivity.class);
        TabLayout tabs = invoice.findViewById(R.id.tablayout);
        assertEquals("个人", tabs.getTabAt(0).getText().toString());
        assertEquals("公司", tabs.getTabAt(1).getText().toString());
        // Waits until both tab pages are attached, because the loop below reads each page's view.
        await(() -> invoice.getSupportFragmentManager().getFragments().size() == 2);
        for (Fragment page : invoice.getSupportFragmentManager().getFragments()) {
            // Each page learns its tab from its "param1" argument, so the check does not depend on
            // the order the fragment manager lists the pages: position 0 must hide fl_num and
            // position 1 must show it.
            int position = page.getArguments().getInt("param1");
            assertEquals(position == 0 ? View.GONE : View.VISIBLE, page.getView().findViewById(R.id.fl_num).getVisibility());
        }

        assertEquals("发票记录", text(invoice, R.id.ib_skip));
        click(invoice, R.id.ib_skip);
        InvoiceRecordActivity records = follow(invoice, InvoiceRecordActivity.class);
        assertEquals(4, records.<ListView>findViewById(R.id.lv_record).getAdapter().getCount());
        assertEquals(View.GONE, records.findViewById(R.id.fl_no_violation).getVisibility());
    }
}

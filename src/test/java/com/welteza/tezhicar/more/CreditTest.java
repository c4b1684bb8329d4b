/*
 * Drives the credit screens through the UI, starting from the main activity. It opens the score
 * screen, then from it the full history list, the losses-only list and the rules page. A second
 * case trims the user's server-side credit data so the losses list is empty. Each screen is
 * reached by clicking or touching a view on the previous activity and following the activity that
 * click starts, so the score activity must exist before the other three are reached. assertRow
 * renders one adapter row and checks its text and text colour.
 */
package com.welteza.tezhicar.more;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.CreditRecordActivity;
import com.welteza.tezhicar.activity.CreditRuleActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.NegativeRecordActivity;
import com.welteza.tezhicar.activity.ScoreActivity;

import org.junit.Test;

import server.Server;

import static org.junit.Assert.assertEquals;

public class CreditTest extends MoreBase {

    @Test
    public void scoreShowsPointsAndOpensHistoryNegativeRecordAndRules() {
        MainActivity main = startMain();
        click(main, R.id.btn_score);
        ScoreActivity score = follow(main, ScoreActivity.class);
        await(() -> text(score, R.id.tv_score).equals("99"));
        assertEquals("更新时间：2025-03-06 09:00:00", text(score, R.id.tv_time));
        assertEquals("-2", text(score, R.id.tv_addpoint));

        click(score, R.id.btn_look_history);
        CreditRecordActivity history = follow(score, CreditRecordActivity.class);
        ListView records = history.findViewById(R.id.lv_record);
        // The history holds three entries, while the losses list below holds only one, so only the
        // first row here is a loss.
        await(() -> records.getAdapter().getCount() == 3);
        // Newest first; a gain is red, a loss grey.
        assertRow(records, 0, "违章扣分", "-2", 0xFF999999);
        // The gain's colour is built with Color.parseColor, so the expected value is the full ARGB
        // int that getCurrentTextColor returns.
        assertRow(records, 1, "完成行程", "+1", Color.parseColor("#FFFF3E3E"));

        touch(score, R.id.fl_record);
        NegativeRecordActivity negative = follow(score, NegativeRecordActivity.class);
        ListView losses = negative.findViewById(R.id.lv_record);
        await(() -> losses.getAdapter().getCount() == 1);
        assertRow(losses, 0, "违章扣分", "-2", 0xFF999999);
        // With one loss listed, the tip container stays hidden. The second test checks the
        // opposite case.
        assertEquals(View.GONE, negative.findViewById(R.id.ll_tipe).getVisibility());

        touch(score, R.id.fl_rule);
        assertEquals("规则解读", text(follow(score, CreditRuleActivity.class), R.id.tv_title));
    }

    @Test
    public void negativeRecordShowsItsTipWhenThereIsNone() {
        loggedIn();
        // Removing the third element of this user's credit array leaves nothing for the losses
        // list to show. The visibility checks below depend on that.
        Server.user(PHONE).getAsJsonArray("credit").remove(2);
        NegativeRecordActivity negative = start(NegativeRecordActivity.class);
        await(() -> negative.findViewById(R.id.ll_tipe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, negative.findViewById(R.id.lv_record).getVisibility());
    }

    private static void assertRow(ListView list, int position, String des, String score, int colour) {
        // Passing a null convertView makes the adapter build a fresh row for this position instead
        // of reusing a recycled one.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(des, text(row, R.id.tv_des));
        TextView points = row.findViewById(R.id.tv_score);
        assertEquals(score, points.getText().toString());
        assertEquals(colour, points.getCurrentTextColor());
    }
}

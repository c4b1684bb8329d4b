/*
 * Drives the message center from the main screen. It waits for the unread dot on the first tab,
 * opens each of the two notices and checks its detail title. It then confirms that the server
 * recorded both as read and that a freshly started screen hides the dot. It also opens the first
 * promotion and checks its title, its text and the image span that points at the server's file
 * URL. The list helper polls the attached pages until the requested list has an adapter.
 */
package com.welteza.tezhicar.more;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.ActivityActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.MessageActivity;
import com.welteza.tezhicar.fragment.MessageFragment;
import com.welteza.tezhicar.okhttp.HttpRequestManager;

import org.junit.Test;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends MoreBase {

    @Test
    public void noticesAndPromotionsOpenTheirDetailsAndReadingAllClearsTheRedDot() {
        MainActivity main = startMain();
        click(main, R.id.ib_message);
        MessageActivity messages = follow(main, MessageActivity.class);
        TabLayout tabs = messages.findViewById(R.id.tablayout);
        assertEquals("活动消息", tabs.getTabAt(1).getText().toString());
        View dot = tabs.getTabAt(0).getCustomView().findViewById(R.id.iv_tab_red);
        await(() -> dot.getVisibility() == View.VISIBLE);

        ListView notices = list(messages, R.id.lv_message_notice);
        await(() -> notices.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // The row is built from the adapter rather than taken from the laid-out list, so its
            // title can be read before the click.
            View row = notices.getAdapter().getView(i, null, notices);
            String title = text(row, R.id.tv_title);
            notices.performItemClick(row, i, 0);
            ActivityActivity notice = follow(messages, ActivityActivity.class);
            await(() -> text(notice, R.id.tv_title1).equals(title));
        }
        // Reading both notices leaves two entries in the user's read array, and a newly started
        // screen loads that state, so its dot must go.
        assertEquals(2, Server.user(PHONE).getAsJsonArray("read").size());
        MessageActivity again = start(MessageActivity.class);
        View dotAgain = again.<TabLayout>findViewById(R.id.tablayout).getTabAt(0).getCustomView().findViewById(R.id.iv_tab_red);
        await(() -> dotAgain.getVisibility() == View.GONE);

        ListView promotions = list(messages, R.id.lv_message_activity);
        await(() -> promotions.getAdapter().getCount() == 2);
        // No row view is passed, so the screen's item handler must work from the position alone.
        promotions.performItemClick(null, 0, 0);
        ActivityActivity promotion = follow(messages, ActivityActivity.class);
        assertEquals("新用户首单立减", text(promotion, R.id.tv_title1));
        Spanned content = (Spanned) ((TextView) promotion.findViewById(R.id.tv_content)).getText();
        assertTrue(content.toString().contains("新用户完成首单即减10元。"));
        ImageSpan image = content.getSpans(0, content.length(), ImageSpan.class)[0];
        assertEquals(HttpRequestManager.BASE_URL + "common/file/act-newuser-detail.png", image.getSource());
    }

    /** The list of the tab that uses it (each tab's page holds both lists). */
    private static ListView list(MessageActivity messages, int id) {
        // A one-slot array lets the polling lambda keep what it finds. Each pass keeps the last
        // list that has an adapter, or the earlier find when none is ready yet.
        ListView[] found = new ListView[1];
        await(() -> {
            for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
                ListView list = f instanceof MessageFragment ? f.getView().findViewById(id) : null;
                found[0] = list != null && list.getAdapter() != null ? list : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }
}

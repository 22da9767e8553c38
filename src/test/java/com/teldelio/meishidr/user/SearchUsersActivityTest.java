/*
 * Robolectric tests of the user search page, which is opened from the logged-in profile tab. A
 * query fills a paged list whose rows open the user page, and an unknown name shows the search_no
 * text. A reply to an earlier search that arrives late must not change the list. Each test types a
 * name through find, then polls with waitFor while the main looper handles the results that
 * background threads post.
 */
package com.teldelio.meishidr.user;

import static host.Ui.currentPage;
import static host.Ui.idle;
import static host.Ui.text;
import static host.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selvarix.meishitai.R;
import com.teldelio.meishidr.main.MainActivity;
import com.teldelio.meishidr.main.profile.ProfileTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SearchUsersActivityTest {
	private MainActivity main;
	private SearchUsersActivity search;

	// 小美登录后从“我的”页的搜索一行打开
	@Before
	public void openFromProfile() throws Exception {
		main = new ProfileTab(true).main;
		View row = currentPage(main).findViewById(R.id.search_user);
		// performClick does nothing on a view with no listener, so the test waits until one is
		// attached before it clicks.
		waitFor(row::hasOnClickListeners);
		row.performClick();
		waitFor(() -> currentPage(main) instanceof SearchUsersActivity);
		search = (SearchUsersActivity) currentPage(main);
	}

	private void find(String name) {
		((EditText) search.findViewById(R.id.search)).setText(name);
		View done = search.findViewById(R.id.done);
		// Fails here, before any search is sent, if the done button is not visible once text is
		// entered.
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
	}

	@Test
	public void aNameFindsUsersPagedAndARowOpensTheUser() throws Exception {
		find("大厨");
		ListView list = search.getListView();
		// Two entries means one user row plus the footer at position 1, which the next click taps
		// to read the next page.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("大厨老王", text(list.getAdapter().getView(0, null, list), R.id.user));
		list.performItemClick(null, 1, 0);
		// The footer text changing to data_end means the next page came back with nothing more to
		// add.
		waitFor(() -> search.getString(R.string.data_end).equals(text(list, R.id.footerview_textview)));
		list.performItemClick(null, 0, 0);
		waitFor(() -> currentPage(main) instanceof UserInfoActivity);
		assertEquals("4e2a02", currentPage(main).getIntent().getBundleExtra("PeopleBean").getString("id"));
	}

	@Test
	public void aNameNobodyHasShowsSearchNo() throws Exception {
		find("nobody");
		String no = String.format(search.getString(R.string.search_no), "nobody");
		waitFor(() -> no.equals(text(search, R.id.empty_textview)));
		// With no match the adapter keeps a single entry, so no user row was added.
		assertEquals(1, search.getListView().getAdapter().getCount());
	}

	// 前一次搜索的回答晚于新的搜索到达
	@Test
	public void anAnswerToTheSearchBeforeArrivingLateIsDropped() throws Exception {
		AppServer server = Host.server();
		server.holdNext("search/user");
		find("大厨");
		server.awaitHeld();
		// Read while the first search is still held, so this is the thread that carries the reply
		// that will arrive late.
		Thread first = ReflectionHelpers.getField(search, "thread");
		find("小美");
		ListView list = search.getListView();
		waitFor(() -> list.getAdapter().getCount() == 2);
		server.release();
		// Joining the first thread and then idling lets its late reply be handled completely
		// before the test checks that the list still shows the second search's rows.
		first.join();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("小美", text(list.getAdapter().getView(0, null, list), R.id.user));
	}
}

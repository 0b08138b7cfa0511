package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.HandleDialog;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.PullListView;

import org.junit.Test;

/**
 * Issue 6, job 3: the conversations page (NavMessage) fed by visitors (VisitorClient) and a
 * colleague (Colleague) through the messaging stand-in.
 */
public class ConversationsTest extends AppHost {

	private static VisitorClient visitor(int item) throws Exception {
		return arrive("http://shop.example/item/" + item, "商品" + item, "http://search.example/", "192.0.2.10", "上海");
	}

	/** The text of view id in a row as shown: "" while the view is hidden. */
	private static String shown(View row, int id) {
		View v = row.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	/**
	 * Long-press on conversation i (row 0 of the list is the pull header), then the given choice in
	 * HandleDialog, its result back to Nav.
	 */
	private void handle(Nav nav, ListView list, int i, int choice) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i + 1, i + 1);
		HandleDialog dialog = followTo(HandleDialog.class);
		click(dialog, choice);
		returnResult(nav, dialog);
	}

	/**
	 * A visitor's messages and a colleague's arrive while Nav is open: a conversation is created
	 * and updated with the last text, time and unread count, and Nav's unread sign shows; the
	 * colleague leaves and sort puts the visitor in chat first; tapping opens Chat and clears the
	 * count; mark-read from the long-press dialog clears the last one and the sign.
	 */
	@Test
	public void messagesArrivingWhileNavIsOpen() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		NavMessage messages = (NavMessage) page(nav, "message");
		final ListView list = (ListView) messages.findViewById(R.id.listview);
		View sign = nav.findViewById(R.id.readSign);
		assertEquals(0, count(list));
		VisitorClient v = visitor(1);
		String name = "访客" + v.id;
		assertEquals(0, v.say(32, "你好").getResult());
		waitUntil(() -> count(list) == 1 && shown(row(list, 0), R.id.message).equals("你好"));
		assertEquals(name, shown(row(list, 0), R.id.name));
		assertEquals("1", shown(row(list, 0), R.id.friend_news_num));
		assertTrue(shown(row(list, 0), R.id.currenttime).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, sign.getVisibility());
		assertEquals(0, v.say(32, "在吗").getResult());
		waitUntil(() -> shown(row(list, 0), R.id.friend_news_num).equals("2"));
		assertEquals("在吗", shown(row(list, 0), R.id.message));

		Colleague alice = new Colleague("alice", "alice123");
		alice.say(32, "三点开会");
		waitUntil(() -> count(list) == 2 && shown(row(list, 0), R.id.name).equals("李丽"));
		alice.state("1");
		waitUntil(() -> shadowOf(row(list, 0).findViewById(R.id.touxiang).getBackground()).getCreatedFromResId() == R.drawable.touxiang_no);
		click(messages, R.id.sort);
		assertEquals(name, shown(row(list, 0), R.id.name));
		assertEquals("李丽", shown(row(list, 1), R.id.name));

		// one stored conversation per peer, though the visitor's chat state and first message came together
		assertEquals(2, BaseActivity.chatSessionStore.listSessions(5, 1, 20).size());
		shadowOf(list).performItemClick(1);
		followTo(Chat.class);
		assertEquals("", shown(row(list, 0), R.id.friend_news_num));
		assertEquals(0, BaseActivity.chatSessionStore.findSession(5, 2, v.id).getUnread());
		assertEquals(View.VISIBLE, sign.getVisibility());
		handle(nav, list, 1, R.id.sign);
		assertEquals("", shown(row(list, 1), R.id.friend_news_num));
		assertEquals(View.GONE, sign.getVisibility());
		alice.close();
		v.close();
	}

	/**
	 * Offline messages (a visitor's, a colleague's) and guestbook entries handed over in the load
	 * after login become conversations; long-press marks one read and deletes another; pulling the
	 * list reloads it from the store, reaching its end loads the next page.
	 */
	@Test
	public void offlineMessagesAndGuestbookBecomeConversations() throws Exception {
		for (int i = 0; i < 20; i++) {
			VisitorClient g = visitor(i + 2);
			g.guestbook("客户" + i, "1390000000" + i, "请回电");
			g.close();
		}
		// the newest two, so that they are on the first page
		VisitorClient v = visitor(1);
		assertEquals(7, v.say(32, "在吗？").getResult());
		Colleague alice = new Colleague("alice", "alice123");
		assertEquals(7, alice.send(alice.getRoute(alice.session, 5, (byte) 1, 33, (byte) 1, 32, "下午开会")).getResult());
		alice.close();

		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		NavMessage messages = (NavMessage) page(nav, "message");
		final PullListView list = (PullListView) messages.findViewById(R.id.listview);
		waitUntil(() -> count(list) == 20);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.readSign).getVisibility());
		assertEquals(22, BaseActivity.chatSessionStore.listSessions(5, 1, 30).size());
		int visitorRow = -1, aliceRow = -1, bookRow = -1;
		for (int i = 0; i < 20; i++) {
			String name = shown(row(list, i), R.id.name), body = shown(row(list, i), R.id.message);
			assertEquals("1", shown(row(list, i), R.id.friend_news_num));
			if (name.equals("访客" + v.id) && body.equals("在吗？")) {
				visitorRow = i;
			} else if (name.equals("李丽") && body.equals("下午开会")) {
				aliceRow = i;
			} else if (body.startsWith("姓名:客户") && body.contains("留言:请回电")) {
				bookRow = i;
			}
		}
		assertTrue(visitorRow >= 0 && aliceRow >= 0 && bookRow >= 0);

		handle(nav, list, aliceRow, R.id.sign);
		assertEquals("", shown(row(list, aliceRow), R.id.friend_news_num));
		assertEquals(0, BaseActivity.chatSessionStore.findSession(5, 1, 33).getUnread());
		String book = shown(row(list, bookRow), R.id.name);
		handle(nav, list, bookRow, R.id.delete);
		assertEquals(19, count(list));
		assertNull(BaseActivity.chatSessionStore.findSession(5, 2, Integer.parseInt(book.substring(2))));

		pull(list);
		assertEquals(20, count(list));

		scrollToEnd(list);
		idleFor(100);
		assertEquals(21, count(list));
		v.close();
	}
}

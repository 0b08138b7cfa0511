package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ChatClickItemDialog;
import com.teltetec.activity.dialog.HandleDialog;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.model.MessageBean;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.ChatListView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5 of issue 6: the chat screen and its message actions, with a visitor and a colleague. */
public class ChatTest extends AppHost {

	/**
	 * Job 4, a visitor's chat: ten rows, then the older ones when scrolled to the top; the visitor
	 * panel; blank text refused; text, a face and a quick reply sent; a message the server refuses
	 * (the visitor ended the chat) is marked, and a tap on the mark sends it again once the visitor
	 * is back.
	 */
	@Test
	public void chatWithAVisitor() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		String[] says = new String[12];
		for (int i = 0; i < says.length; i++) {
			says[i] = "第" + (i + 1) + "条";
		}
		VisitorClient v = visitor(says);
		final Chat chat = openConversation(nav);
		assertEquals("访客" + v.id, text(chat, R.id.header_title));
		assertEquals(10, count(chat));
		assertEquals("第3条", text(row(chat, 0), R.id.content));
		ChatListView list = (ChatListView) chat.findViewById(R.id.listView1);
		list.setSelection(0);
		idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleFor(100);
		assertEquals(12, count(chat));
		assertEquals("第1条", text(row(chat, 0), R.id.content));

		click(chat, R.id.user_detail);
		View panel = chat.findViewById(R.id.visitor_detail_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("上海|http://search.example/|http://shop.example/item/7|192.0.2.10|商品7", text(panel, R.id.location) + "|"
				+ text(panel, R.id.from) + "|" + text(panel, R.id.currentPage) + "|" + text(panel, R.id.IP) + "|" + text(panel, R.id.title));

		send(chat, "  ");
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(12, count(chat));
		send(chat, "您好，在的");
		assertEquals("您好，在的", body(v.pushes.poll(5, TimeUnit.SECONDS)));
		assertEquals("", text(chat, R.id.editText1));

		ViewGroup bar = (ViewGroup) chat.findViewById(R.id.editText1).getParent();
		bar.getChildAt(0).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.face_box);
		assertEquals(View.VISIBLE, faces.getVisibility());
		tapItem(faces, 2);
		click(chat, R.id.button1);
		assertEquals("[FACE]03[/FACE]", body(v.pushes.poll(5, TimeUnit.SECONDS)));

		bar.getChildAt(1).performClick();
		final ListView quick = (ListView) chat.findViewById(R.id.quick_msg_box);
		assertEquals(View.VISIBLE, quick.getVisibility());
		waitUntil(() -> count(quick) == 1);
		tapItem(quick, 0);
		assertEquals("您好，请问有什么可以帮您？", body(v.pushes.poll(5, TimeUnit.SECONDS)));

		assertEquals(0, v.state("104").getResult());
		send(chat, "还在吗");
		final int last = count(chat) - 1;
		waitUntil(() -> row(chat, last).findViewById(R.id.result_img).getVisibility() == View.VISIBLE);
		assertEquals("访客与您结束交谈！", text(row(chat, last), R.id.result_txt));
		v.say(32, "我又来了");
		v.pushes.clear();
		row(chat, last).findViewById(R.id.result_img).performClick();
		assertEquals("还在吗", body(v.pushes.poll(5, TimeUnit.SECONDS)));
		assertEquals(View.GONE, row(chat, last).findViewById(R.id.result_img).getVisibility());
		// and is kept as sent for the next time the chat opens
		for (MessageBean kept : BaseActivity.messageStore.getSessionRecords(5, 2, v.id)) {
			if (kept.getBody().equals("还在吗")) {
				assertEquals(0, kept.getResult());
			}
		}
		v.close();
	}

	/**
	 * Job 4, the client and the banner: AddClient from the chat's menu adds a client note for the
	 * visitor and edits it; the chat opened again shows the client card; a colleague's message
	 * shows in the banner, and a tap on it switches to the chat with that colleague.
	 */
	@Test
	public void clientCardAndBanner() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		VisitorClient v = visitor("你好");
		Chat chat = openConversation(nav);
		assertEquals(View.GONE, chat.findViewById(R.id.client_name_dialog).getVisibility());

		AddClient add = addClient(chat, "张先生", "13912345678", "想买商品7");
		assertEquals(String.valueOf(v.id), text(add, R.id.add_client_number));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		menu(chat, R.id.add_user);
		final AddClient edit = followTo(AddClient.class);
		waitUntil(() -> text(edit, R.id.add_client_describe).equals("想买商品7"));
		assertEquals("13912345678", text(edit, R.id.add_client_tel));
		type(edit, R.id.add_client_describe, "要两件");
		click(edit, R.id.add_cli_save);
		waitUntil(edit::isFinishing);

		final Chat again = openConversation(nav);
		waitUntil(() -> text(again, R.id.client_describe).equals("要两件"));
		View card = again.getWindow().getDecorView();
		assertEquals("张先生|13912345678|" + v.id, text(card, R.id.client_name) + "|" + text(card, R.id.client_tel) + "|" + text(card, R.id.client_number));
		assertEquals(View.VISIBLE, card.findViewById(R.id.client_name_dialog).getVisibility());

		Colleague alice = new Colleague("alice", "alice123");
		alice.say(32, "有空吗？");
		final TextView banner = (TextView) again.findViewById(R.id.from_other_user);
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("李丽 : 有空吗？", banner.getText().toString());
		banner.performClick();
		Chat withAlice = followTo(Chat.class);
		assertEquals("李丽", text(withAlice, R.id.header_title));
		assertEquals("有空吗？", text(row(withAlice, count(withAlice) - 1), R.id.content));
		alice.close();
		v.close();
	}

	/**
	 * A client note added from the chat, then the conversation deleted from the list: the chat
	 * opened again (as the visitor's detail opens it) shows the kept card at once.
	 */
	@Test
	public void clientCardOfADeletedConversation() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		VisitorClient v = visitor("你好");
		Chat chat = openConversation(nav);
		addClient(chat, "刘女士", "13912345679", "问尺码");
		chat.finish();
		ListView list = (ListView) page(nav, "message").findViewById(R.id.listview);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 1, 1);
		HandleDialog delete = followTo(HandleDialog.class);
		click(delete, R.id.delete);
		returnResult(nav, delete);
		// (the card as onCreate leaves it, before the server's copy comes)
		Intent open = new Intent(app, Chat.class).putExtra("name", "访客" + v.id).putExtra("type", (byte) 2).putExtra("user", v.id);
		View card = Robolectric.buildActivity(Chat.class, open).create().get().getWindow().getDecorView();
		assertEquals("刘女士|13912345679|问尺码", texts(card, R.id.client_name, R.id.client_tel, R.id.client_describe).replace(' ', '|'));
		v.close();
	}

	/** On a dense screen the header above the messages is hidden by all of its height. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void chatHeaderHiddenWhollyOnADenseScreen() {
		ChatListView list = new ChatListView(app);
		list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1));
		View header = list.getAdapter().getView(0, null, list).findViewById(R.id.linearLayout1);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
		assertEquals(150, params.height);
		assertEquals(-150, params.topMargin);
	}

	/** Adds a client note from the chat's menu and waits until AddClient has saved it. */
	private AddClient addClient(Chat chat, String name, String tel, String describe) {
		menu(chat, R.id.add_user);
		AddClient add = followTo(AddClient.class);
		type(add, R.id.add_client_name, name);
		type(add, R.id.add_client_tel, tel);
		type(add, R.id.add_client_describe, describe);
		click(add, R.id.add_cli_save);
		waitUntil(add::isFinishing);
		return add;
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(100);
	}

	/** Taps entry i of a list as the user would (the app's own item listener runs). */
	private static void tapItem(AdapterView<?> list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private String clipboard() {
		return String.valueOf(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	/**
	 * Job 5: a tap on a visitor's message with a phone number and a web address offers both, then
	 * call, free call and copy for the number, open for the address; a long press copies, forwards
	 * to a colleague found in the search dialog, deletes the message, or keeps it as a quick
	 * message, which the quick-reply panel shows from its cache at once and from the server then.
	 */
	@Test
	public void messageActions() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		VisitorClient v = visitor("电话13912345678，网址http://shop.example/item/8", "请问有货吗");
		final Chat chat = openConversation(nav);
		row(chat, 0).findViewById(R.id.linearLayout2).performClick();
		ChatClickItemDialog pick = followTo(ChatClickItemDialog.class);
		ListView items = (ListView) pick.findViewById(R.id.listView1);
		assertEquals("请选择要操作的内容", text(pick, R.id.textView1));
		assertEquals(2, count(items));
		tapItem(items, 0);
		ChatClickItemDialog number = followTo(ChatClickItemDialog.class);
		assertEquals("13912345678", text(number, R.id.textView1));
		ListView actions = (ListView) number.findViewById(R.id.listView1);
		assertEquals("呼叫 免费呼叫 复制", actions.getAdapter().getItem(0) + " " + actions.getAdapter().getItem(1) + " " + actions.getAdapter().getItem(2));
		tapItem(actions, 0);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13912345678", call.getAction() + " " + call.getData());
		tapItem(actions, 1);
		Intent free = shadowOf(app).getNextStartedActivity();
		assertEquals(FreeCall.class.getName(), free.getComponent().getClassName());
		assertEquals("13912345678", free.getStringExtra("phone"));
		tapItem(actions, 2);
		assertEquals("13912345678", clipboard());
		row(chat, 0).findViewById(R.id.linearLayout2).performClick();
		tapItem((ListView) followTo(ChatClickItemDialog.class).findViewById(R.id.listView1), 1);
		ChatClickItemDialog address = followTo(ChatClickItemDialog.class);
		tapItem((ListView) address.findViewById(R.id.listView1), 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://shop.example/item/8", open.getAction() + " " + open.getData());
		// a secure address opens as it is
		ArrayList<String> secure = new ArrayList<String>();
		secure.add("https://shop.example/item/9");
		ChatClickItemDialog visit = Robolectric.buildActivity(ChatClickItemDialog.class,
				new Intent(app, ChatClickItemDialog.class).putStringArrayListExtra("list", secure)).setup().get();
		tapItem((ListView) visit.findViewById(R.id.listView1), 0);
		assertEquals("https://shop.example/item/9", String.valueOf(shadowOf(app).getNextStartedActivity().getData()));

		// a message held down (then let go) offers what to do with it, and nothing else
		ListView messages = (ListView) chat.findViewById(R.id.listView1);
		for (int i = 0; i < messages.getChildCount(); i++) {
			View shown = messages.getChildAt(i).findViewById(R.id.content);
			if (shown != null && text(messages.getChildAt(i), R.id.content).startsWith("电话")) {
				longPress(messages.getChildAt(i).findViewById(R.id.linearLayout2));
			}
		}
		assertEquals(HandleDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());

		row(chat, 1).findViewById(R.id.linearLayout2).performLongClick();
		click(followTo(HandleDialog.class), R.id.textView1);
		assertEquals("请问有货吗", clipboard());

		row(chat, 1).findViewById(R.id.linearLayout2).performLongClick();
		HandleDialog handle = followTo(HandleDialog.class);
		click(handle, R.id.textView2);
		returnResult(chat, handle);
		ListView colleagues = chat.searchDialog.resultList;
		for (int i = 0; i < count(colleagues); i++) {
			View c = row(colleagues, i);
			if (text(c, R.id.friend_name).equals("李丽")) {
				c.performClick();
			}
		}
		Message forwarded = alice.next(11);
		assertEquals("请问有货吗", body(forwarded));
		assertEquals(32, ((Msg) forwarded.getPayload()).getFromMember());

		row(chat, 1).findViewById(R.id.linearLayout2).performLongClick();
		handle = followTo(HandleDialog.class);
		click(handle, R.id.textView3);
		returnResult(chat, handle);
		assertEquals(1, count(chat));
		assertEquals(1, BaseActivity.messageStore.getSessionRecords(5, 2, v.id).size());

		ViewGroup bar = (ViewGroup) chat.findViewById(R.id.editText1).getParent();
		bar.getChildAt(1).performClick();
		final ListView quick = (ListView) chat.findViewById(R.id.quick_msg_box);
		waitUntil(() -> count(quick) == 1);
		row(chat, 0).findViewById(R.id.linearLayout2).performLongClick();
		click(followTo(HandleDialog.class), R.id.textView4);
		final QuickMessage keep = followTo(QuickMessage.class);
		assertEquals("电话13912345678，网址http://shop.example/item/8", text(keep, R.id.editText1));
		final Spinner state = (Spinner) keep.findViewById(R.id.state);
		waitUntil(() -> state.getAdapter() != null && state.getAdapter().getCount() == 2);
		click(keep, R.id.textView1);
		waitUntil(keep::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		bar.getChildAt(1).performClick();
		assertEquals(1, count(quick));
		waitUntil(() -> count(quick) == 2);
		assertEquals("电话13912345678，网址http://shop.example/item/8", quick.getAdapter().getItem(1));
		alice.close();
		v.close();
	}
}

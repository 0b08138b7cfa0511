package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ChatClickItemDialog;
import com.teltetec.activity.dialog.HandleDialog;
import com.teltetec.sdk.api.ApiImpl;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.network.MessageDecoder;
import com.teltetec.sdk.network.MessageEncoder;
import com.teltetec.sdk.network.serialize.ObjectRegist;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.ChatListView;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5 of issue 6: the chat screen and its message actions, with a visitor and a colleague. */
public class ChatTest extends AppHost {

	/**
	 * A colleague's client on a connection of its own. The app's SDK keeps its channel pool and
	 * inbound handler in statics, so a second Sjt in this process would take the app's messages.
	 */
	static class Colleague extends ApiImpl {
		private final EventLoopGroup group = new NioEventLoopGroup(1);
		private final Channel channel;
		final BlockingQueue<Message> in = new LinkedBlockingQueue<Message>();
		String session;

		Colleague(String username, String password) throws Exception {
			ObjectRegist.RegistAll();
			channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					ch.pipeline().addLast(new MessageDecoder(false), new MessageEncoder(false), new SimpleChannelInboundHandler<Message>() {
						@Override
						protected void channelRead0(ChannelHandlerContext ctx, Message m) {
							in.add(m);
						}
					});
				}
			}).connect("127.0.0.1", Integer.getInteger("sjt.port")).sync().channel();
			session = send(getLogin(username, password, (byte) 2)).getSession();
		}

		void write(Message m) throws InterruptedException {
			channel.writeAndFlush(m).sync();
		}

		/** Sends m and gives the next message on subject (a reply or a push), or fails after 10 s. */
		Message send(Message m) throws InterruptedException {
			write(m);
			return next(m.getSubject());
		}

		Message next(int subject) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			Message r;
			while ((r = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (r.getSubject() == subject) {
					return r;
				}
			}
			throw new AssertionError("nothing on subject " + subject);
		}

		void close() {
			channel.close().syncUninterruptibly();
			group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
		}
	}

	@Before
	public void platform() {
		LoginSessionTest.parentPages(app);
		sounds();
	}

	/** The device plays the app's raw sounds: MediaPlayer.create finds a 1 s clip for each. */
	static void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A visitor arrives on a shop page and says each text to the app's agent (demo_user, uid 32). */
	static VisitorClient visitor(String... says) throws Exception {
		VisitorClient v = new VisitorClient("127.0.0.1", Integer.getInteger("sjt.port"));
		v.arrive(5, "http://shop.example/item/7", "商品7", "http://search.example/", "192.0.2.10", "上海");
		for (String text : says) {
			assertEquals(0, v.say(32, text).getResult());
		}
		return v;
	}

	/** Taps the first row of the conversation list once it lists something. */
	static Chat openConversation(AppHost host, Nav nav) {
		final ListView list = (ListView) page(nav, "message").findViewById(R.id.listview);
		host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		shadowOf(list).performItemClick(1);
		return host.followTo(Chat.class);
	}

	/** The messages the chat shows (its list has a header row). */
	static int rows(Chat chat) {
		return ((ListView) chat.findViewById(R.id.listView1)).getAdapter().getCount() - 1;
	}

	/** Message i of the chat as its list binds it; taps on it reach the app's own listeners. */
	static View row(Chat chat, int i) {
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		return list.getAdapter().getView(i + 1, null, list);
	}

	static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	private static String body(Message m) {
		return ((Msg) m.getPayload()).getBody();
	}

	private void send(Chat chat, String text) {
		type(chat, R.id.editText1, text);
		click(chat, R.id.button1);
	}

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
		final Chat chat = openConversation(this, nav);
		assertEquals("访客" + v.id, text(chat.getWindow().getDecorView(), R.id.header_title));
		assertEquals(10, rows(chat));
		assertEquals("第3条", text(row(chat, 0), R.id.content));
		ChatListView list = (ChatListView) chat.findViewById(R.id.listView1);
		list.setSelection(0);
		idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(12, rows(chat));
		assertEquals("第1条", text(row(chat, 0), R.id.content));

		click(chat, R.id.user_detail);
		View panel = chat.findViewById(R.id.visitor_detail_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("上海|http://search.example/|http://shop.example/item/7|192.0.2.10|商品7", text(panel, R.id.location) + "|"
				+ text(panel, R.id.from) + "|" + text(panel, R.id.currentPage) + "|" + text(panel, R.id.IP) + "|" + text(panel, R.id.title));

		send(chat, "  ");
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(chat));
		send(chat, "您好，在的");
		assertEquals("您好，在的", body(v.pushes.poll(5, TimeUnit.SECONDS)));
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.editText1));

		ViewGroup bar = (ViewGroup) chat.findViewById(R.id.editText1).getParent();
		bar.getChildAt(0).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.face_box);
		assertEquals(View.VISIBLE, faces.getVisibility());
		faces.performItemClick(faces.getAdapter().getView(2, null, faces), 2, 2);
		click(chat, R.id.button1);
		assertEquals("[FACE]03[/FACE]", body(v.pushes.poll(5, TimeUnit.SECONDS)));

		bar.getChildAt(1).performClick();
		final ListView quick = (ListView) chat.findViewById(R.id.quick_msg_box);
		assertEquals(View.VISIBLE, quick.getVisibility());
		waitUntil(() -> quick.getAdapter() != null && quick.getAdapter().getCount() == 1);
		quick.performItemClick(quick.getAdapter().getView(0, null, quick), 0, 0);
		assertEquals("您好，请问有什么可以帮您？", body(v.pushes.poll(5, TimeUnit.SECONDS)));

		assertEquals(0, v.state("104").getResult());
		send(chat, "还在吗");
		final int last = rows(chat) - 1;
		waitUntil(() -> row(chat, last).findViewById(R.id.result_img).getVisibility() == View.VISIBLE);
		assertEquals("访客与您结束交谈！", text(row(chat, last), R.id.result_txt));
		v.say(32, "我又来了");
		v.pushes.clear();
		row(chat, last).findViewById(R.id.result_img).performClick();
		assertEquals("还在吗", body(v.pushes.poll(5, TimeUnit.SECONDS)));
		assertEquals(View.GONE, row(chat, last).findViewById(R.id.result_img).getVisibility());
		v.close();
	}

	/** The chat's menu (the popup window it shows) and one of its entries. */
	static void menu(Chat chat, int id) {
		click(chat, R.id.menu_popup);
		shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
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
		Chat chat = openConversation(this, nav);
		assertEquals(View.GONE, chat.findViewById(R.id.client_name_dialog).getVisibility());

		menu(chat, R.id.add_user);
		AddClient add = followTo(AddClient.class);
		assertEquals(String.valueOf(v.id), text(add.getWindow().getDecorView(), R.id.add_client_number));
		type(add, R.id.add_client_name, "张先生");
		type(add, R.id.add_client_tel, "13912345678");
		type(add, R.id.add_client_describe, "想买商品7");
		click(add, R.id.add_cli_save);
		waitUntil(add::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		menu(chat, R.id.add_user);
		final AddClient edit = followTo(AddClient.class);
		waitUntil(() -> text(edit.getWindow().getDecorView(), R.id.add_client_describe).equals("想买商品7"));
		assertEquals("13912345678", text(edit.getWindow().getDecorView(), R.id.add_client_tel));
		type(edit, R.id.add_client_describe, "要两件");
		click(edit, R.id.add_cli_save);
		waitUntil(edit::isFinishing);

		final Chat again = openConversation(this, nav);
		waitUntil(() -> text(again.getWindow().getDecorView(), R.id.client_describe).equals("要两件"));
		View card = again.getWindow().getDecorView();
		assertEquals("张先生|13912345678|" + v.id, text(card, R.id.client_name) + "|" + text(card, R.id.client_tel) + "|" + text(card, R.id.client_number));
		assertEquals(View.VISIBLE, card.findViewById(R.id.client_name_dialog).getVisibility());

		Colleague alice = new Colleague("alice", "alice123");
		alice.write(alice.getRoute(alice.session, 5, (byte) 1, 33, (byte) 1, 32, "有空吗？"));
		final TextView banner = (TextView) again.findViewById(R.id.from_other_user);
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("李丽 : 有空吗？", banner.getText().toString());
		banner.performClick();
		Chat withAlice = followTo(Chat.class);
		assertEquals("李丽", text(withAlice.getWindow().getDecorView(), R.id.header_title));
		assertEquals("有空吗？", text(row(withAlice, rows(withAlice) - 1), R.id.content));
		alice.close();
		v.close();
	}

	/** Taps entry i of a list as the user would (the app's own item listener runs). */
	static void tapItem(ListView list, int i) {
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
		final Chat chat = openConversation(this, nav);
		row(chat, 0).findViewById(R.id.linearLayout2).performClick();
		ChatClickItemDialog pick = followTo(ChatClickItemDialog.class);
		ListView items = (ListView) pick.findViewById(R.id.listView1);
		assertEquals("请选择要操作的内容", text(pick.getWindow().getDecorView(), R.id.textView1));
		assertEquals(2, items.getAdapter().getCount());
		tapItem(items, 0);
		ChatClickItemDialog number = followTo(ChatClickItemDialog.class);
		assertEquals("13912345678", text(number.getWindow().getDecorView(), R.id.textView1));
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

		row(chat, 1).findViewById(R.id.linearLayout2).performLongClick();
		click(followTo(HandleDialog.class), R.id.textView1);
		assertEquals("请问有货吗", clipboard());

		row(chat, 1).findViewById(R.id.linearLayout2).performLongClick();
		HandleDialog handle = followTo(HandleDialog.class);
		click(handle, R.id.textView2);
		LoginSessionTest.returnResult(chat, handle);
		ListView colleagues = chat.searchDialog.resultList;
		for (int i = 0; i < colleagues.getAdapter().getCount(); i++) {
			View c = colleagues.getAdapter().getView(i, null, colleagues);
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
		LoginSessionTest.returnResult(chat, handle);
		assertEquals(1, rows(chat));
		assertEquals(1, BaseActivity.messageStore.getSessionRecords(5, 2, v.id).size());

		ViewGroup bar = (ViewGroup) chat.findViewById(R.id.editText1).getParent();
		bar.getChildAt(1).performClick();
		final ListView quick = (ListView) chat.findViewById(R.id.quick_msg_box);
		waitUntil(() -> quick.getAdapter() != null && quick.getAdapter().getCount() == 1);
		row(chat, 0).findViewById(R.id.linearLayout2).performLongClick();
		click(followTo(HandleDialog.class), R.id.textView4);
		final QuickMessage keep = followTo(QuickMessage.class);
		assertEquals("电话13912345678，网址http://shop.example/item/8", text(keep.getWindow().getDecorView(), R.id.editText1));
		waitUntil(() -> ((Spinner) keep.findViewById(R.id.state)).getAdapter().getCount() == 2);
		click(keep, R.id.textView1);
		waitUntil(keep::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		bar.getChildAt(1).performClick();
		assertEquals(1, quick.getAdapter().getCount());
		waitUntil(() -> quick.getAdapter().getCount() == 2);
		assertEquals("电话13912345678，网址http://shop.example/item/8", quick.getAdapter().getItem(1));
		alice.close();
		v.close();
	}

	/**
	 * A message sent in a chat that has no conversation yet (as a colleague's profile opens it)
	 * starts the conversation with the one it was sent to.
	 */
	@Test
	public void aFirstMessageStartsTheReceiversConversation() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		Intent intent = new Intent(app, Chat.class);
		intent.putExtra("name", "李丽");
		intent.putExtra("type", (byte) 1);
		intent.putExtra("user", 33);
		intent.putExtra("nonChatSession", true);
		nav.startActivity(intent);
		Chat chat = followTo(Chat.class);
		send(chat, "下午开会");
		assertEquals("下午开会", body(alice.next(11)));
		ChatMessage conversation = BaseActivity.settingsStore.findSession(5, 1, 33);
		assertEquals("李丽 下午开会", conversation.getName() + " " + conversation.getBody());
		assertEquals(null, BaseActivity.settingsStore.findSession(5, 1, 32));
		alice.close();
	}
}

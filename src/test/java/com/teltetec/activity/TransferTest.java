package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.PullListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 7 of issue 6: handing a visitor over to a colleague, from both sides. */
public class TransferTest extends AppHost {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Waits for a notification with this text and gives it. */
	private Notification notice(final String ticker) {
		waitUntil(() -> find(ticker) != null);
		return find(ticker);
	}

	private boolean cached(String key) {
		SQLiteDatabase db = app.openOrCreateDatabase("sjt", 0, null);
		try (Cursor c = db.rawQuery("select 1 from kvstore where `key`=?", new String[] { key })) {
			return c.moveToFirst();
		} finally {
			db.close();
		}
	}

	private Notification find(String ticker) {
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			if (ticker.equals(String.valueOf(n.tickerText))) {
				return n;
			}
		}
		return null;
	}

	/** From the chat's menu: Transfer, the colleague ticked in the online list, a reason, send. */
	private void transfer(Chat chat, String reason) {
		menu(chat, R.id.transfer_btn);
		Transfer t = followTo(Transfer.class);
		assertEquals(text(chat, R.id.header_title), text(t, R.id.header_title));
		ExpandableListView list = (ExpandableListView) t.findViewById(R.id.expandableListView);
		assertEquals("售前组", list.getExpandableListAdapter().getGroup(0));
		GridView members = (GridView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.channel_item_child_gridView);
		for (int i = 0; i < count(members); i++) {
			View member = row(members, i);
			if (text(member, R.id.channel_gridview_item).equals("李丽")) {
				member.findViewById(R.id.channel_gridview_item).performClick();
				// unpicked through her cell as drawn again, her first (highlighted) cell rebound
				// shows her unpicked; then picked again
				row(members, i).findViewById(R.id.channel_gridview_item).performClick();
				TextView first = (TextView) rows(members).getView(i, member, members).findViewById(R.id.channel_gridview_item);
				assertEquals(t.getResources().getColor(R.color.black), first.getCurrentTextColor());
				first.performClick();
			}
		}
		type(t, R.id.tranfer_besause, reason);
		click(t, R.id.transfer_btn);
		assertEquals("转接请求已发送", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Agent A (the app) sends its visitor to B (a colleague's client) with a reason and the
	 * history; B refuses, then accepts a second request, and A is told each time.
	 */
	@Test
	public void aVisitorGoesToAColleague() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		// A sees who is online first (the colleagues tab, pulled): NavService.onCreate can put its
		// cached list over the one the first load has just parsed, when both come at once
		click(nav, R.id.mTab3);
		pull((PullListView) page(nav, "service").findViewById(R.id.service_group_listView));
		waitUntil(() -> NavService.getOnlineServices().has("售前组"));
		VisitorClient v = visitor("我要退货");
		Chat chat = openConversation(nav);

		transfer(chat, "售后问题");
		Message offer = alice.next(18);
		assertEquals(0, offer.getResult());
		Msg m = (Msg) offer.getPayload();
		assertEquals(32, m.getFromMember());
		JSONObject body = new JSONObject(m.getBody());
		assertEquals(String.valueOf(v.id) + " 33 售后问题", body.getString("visitorId") + " " + body.getString("serviceId") + " " + body.getString("cause"));
		assertEquals("我要退货", body.getJSONArray("content").getJSONArray(0).getString(1));
		assertEquals(Message.Result.TRANSFER_COMPLETE, alice.send(answer(alice, m, Message.Result.TRANSFER_NO)).getResult());
		notice("客服【李丽】拒绝了您的转接请求！");

		transfer(chat, "售后问题");
		m = (Msg) alice.next(18).getPayload();
		assertEquals(12, alice.send(answer(alice, m, Message.Result.TRANSFER_OK)).getResult());
		notice("客服【李丽】接受了您的转接请求！");
		v.say(0, "退货地址是？");
		assertEquals("退货地址是？", body(alice.next(11)));
		alice.close();
		v.close();
	}

	/** Taps a button (its action) of the offer notification for this visitor. */
	private void tap(int visitor, String action) throws Exception {
		PendingIntent.getBroadcast(app, visitor, new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE).send();
	}

	/** B's answer (9 accept, 10 refuse) to A's request, as the app's own answer is built. */
	private static Message answer(Colleague b, Msg request, byte result) {
		Msg p = new Msg(5, (byte) 1, 33);
		p.setToType((byte) 1);
		p.setToMember(request.getFromMember());
		p.setBody(request.getBody());
		Message r = Message.newMessage(18, p);
		r.setResult(result);
		r.setSession(b.session);
		return r;
	}

	/**
	 * B (the app) gets a colleague's visitor: the offer comes as a notification with accept and
	 * refuse; a refusal tells A; accepting opens the visitor's chat with the history, shows the
	 * offer in the banner of the chat that is open, and tells A.
	 */
	@Test
	public void aColleaguesVisitorIsTakenOver() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		VisitorClient v = arrive("http://shop.example/item/9", "商品9", "", "192.0.2.12", "广州");
		v.say(33, "能便宜点吗");
		alice.next(11);
		VisitorClient w = visitor("在吗");
		Chat open = openConversation(nav);
		// the chat caches the client card on the UI thread, and the first load the colleagues'
		// names; the offer is read on a network thread through another connection to the same
		// database, so it comes once those writes are done
		waitUntil(() -> cached("client_5_" + w.id) && cached("services.5"));
		String seconds = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject body = new JSONObject().put("visitorId", String.valueOf(v.id)).put("serviceId", "32").put("cause", "我要下班了")
				.put("content", new JSONArray().put(new JSONArray().put(seconds).put("能便宜点吗")));
		Msg offer = new Msg(5, (byte) 1, 33);
		offer.setBody(body.toString());

		Message request = Message.newMessage(18, offer);
		request.setSession(alice.session);
		alice.write(request);
		notice("客服【李丽】发来转接消息，是否接受转接！");
		// a second offer (of another visitor) comes before the first is answered
		Msg other = new Msg(5, (byte) 1, 33);
		other.setBody(new JSONObject(body.toString()).put("visitorId", String.valueOf(w.id)).toString());
		Message second = Message.newMessage(18, other);
		second.setSession(alice.session);
		alice.write(second);
		waitUntil(() -> shadowOf(notifications()).getNotification(w.id) != null);
		tap(v.id, "android.action.TRANSFER_REFUSE");
		idle();
		Message refused = alice.next(18);
		assertEquals(Message.Result.TRANSFER_NO, refused.getResult());
		assertEquals(String.valueOf(v.id), new JSONObject(body(refused)).getString("visitorId"));

		request = Message.newMessage(18, offer);
		request.setSession(alice.session);
		alice.write(request);
		waitUntil(() -> shadowOf(notifications()).getNotification(v.id) != null);
		tap(v.id, "android.action.TRANSFER_ACCEPT");
		Chat taken = followTo(Chat.class);
		assertEquals("访客" + v.id, text(taken, R.id.header_title));
		assertEquals("能便宜点吗", text(row(taken, count(taken) - 1), R.id.content));
		TextView banner = (TextView) open.findViewById(R.id.from_other_user);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("客服【李丽】发来转接消息，点击进入！", banner.getText().toString());
		Message accepted = alice.next(18);
		assertEquals(Message.Result.TRANSFER_OK, accepted.getResult());
		assertEquals(32, ((Msg) accepted.getPayload()).getFromMember());
		alice.close();
		v.close();
		w.close();
	}
}

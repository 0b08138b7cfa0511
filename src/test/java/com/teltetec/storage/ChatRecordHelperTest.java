/*
 * Runs ChatRecordHelper under Robolectric against six messages saved in setUp. The tests check
 * that queries are filtered by group, by the other party, and by the logged-in user, which is read
 * from a "session" JSON string in PrefsStore. loginAs changes that user partway through a test,
 * and removing "session" makes queries come back empty.
 */
package com.teltetec.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.teltetec.storage.model.MessageBean;

@RunWith(RobolectricTestRunner.class)
public class ChatRecordHelperTest {

    private Context context;
    private PrefsStore prefs;
    private ChatRecordHelper store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new PrefsStore(context);
        loginAs(7);
        store = new ChatRecordHelper(context);
        // group 3: visitor 42 <-> agent 7, visitor 43 -> agent 7, visitor 42 -> agent 8; group 4
        save(1, 1000, 3, 2, 42, 1, 7, "hello");
        save(2, 2000, 3, 1, 7, 2, 42, "hi");
        save(3, 3000, 3, 2, 42, 1, 7, "bye");
        save(4, 4000, 3, 2, 43, 1, 7, "other visitor");
        save(5, 5000, 3, 2, 42, 1, 8, "other agent");
        save(6, 6000, 4, 2, 42, 1, 7, "other group");
    }

    private void loginAs(int user) {
        // The user field of this JSON is what the store compares with each message's agent.
        prefs.putString("session", "{\"id\":\"1\",\"group\":3,\"type\":1,\"user\":" + user + "}");
    }

    /**
     * The arguments, in order, are the message id, timestamp, group, sender type and member, and
     * receiver type and member.
     */
    private void save(int mid, long time, int group, int fromType, int from, int toType, int to, String body) {
        MessageBean b = new MessageBean();
        b.setId(mid);
        b.setTimestamp(time);
        b.setGroup(group);
        b.setFromType((byte) fromType);
        b.setFromMember(from);
        b.setToType((byte) toType);
        b.setToMember(to);
        b.setBody(body);
        store.saveMessage(b);
    }

    private static List<Integer> mids(List<MessageBean> beans) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MessageBean b : beans) {
            ids.add(b.getId());
        }
        return ids;
    }

    @Test
    public void conversationIsNewestFirstAndScopedToSessionUser() {
        List<MessageBean> records = store.getSessionRecords(3, 2, 42);
        // Sorted newest first by timestamp: 3000, 2000 and 1000 give mids 3, 2 and 1. Message 4
        // (visitor 43), message 5 (agent 8) and message 6 (group 4) are left out.
        assertEquals(List.of(3, 2, 1), mids(records));
        MessageBean sent = records.get(1);
        assertEquals(1, sent.getFromType());
        assertEquals(7, sent.getFromMember());
        assertEquals(42, sent.getToMember());
        assertEquals("hi", sent.getBody());
        // A result text that was never set reads back as "", not as null.
        assertEquals("", sent.getResultTxt());

        loginAs(8);
        // As agent 8, only message 5 matches visitor 42 in group 3.
        assertEquals(List.of(5), mids(store.getSessionRecords(3, 2, 42)));
        prefs.remove("session");
        assertTrue(store.getSessionRecords(3, 2, 42).isEmpty());
    }

    @Test
    public void historyPagesAreOneBased() {
        // Pages start at 1. With a page size of 2, page 1 holds mids 3 and 2, page 2 holds mid 1,
        // and page 3 is empty.
        assertEquals(List.of(3, 2), mids(store.getHistory(3, 2, 42, 1, 2)));
        assertEquals(List.of(1), mids(store.getHistory(3, 2, 42, 2, 2)));
        assertTrue(store.getHistory(3, 2, 42, 3, 2).isEmpty());
    }

    @Test
    public void updateAndDeletes() {
        // Index 1 in newest-first order is mid 2.
        MessageBean failed = store.getSessionRecords(3, 2, 42).get(1);
        failed.setResult((byte) 7);
        failed.setResultTxt("offline");
        store.update(failed);
        MessageBean read = store.getSessionRecords(3, 2, 42).get(1);
        assertEquals(7, read.getResult());
        assertEquals("offline", read.getResultTxt());

        store.deleteByMid(3);
        assertEquals(List.of(2, 1), mids(store.getSessionRecords(3, 2, 42)));

        store.deleteSessionRecords(3, 2, 42);
        assertTrue(store.getSessionRecords(3, 2, 42).isEmpty());
        assertEquals(List.of(4), mids(store.getSessionRecords(3, 2, 43)));

        // This clears group 3 for agent 7 only: after switching to agent 8, message 5 is still
        // there.
        store.deleteAll(3);
        assertTrue(store.getSessionRecords(3, 2, 43).isEmpty());
        assertEquals(List.of(6), mids(store.getSessionRecords(4, 2, 42)));
        loginAs(8);
        assertEquals(List.of(5), mids(store.getSessionRecords(3, 2, 42)));
    }

    @Test
    public void visitorDetailsBeforeAnySessionAreAbsent() {
        // With no session stored, a lookup gives null and a count gives 0.
        VisitorDetailDb visitors = new VisitorDetailDb(context);
        prefs.remove("session");
        assertNull(visitors.queryById("42"));
        assertEquals(0, visitors.countById("42"));
    }
}

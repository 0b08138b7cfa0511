/*
 * Checks that JsonObjectList keeps only the objects of a JSON array, in order, and that it can
 * parse its own toString output.
 */
package com.teltetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectListTest {

    @Test
    public void keepsObjectsInOrderAndReadsItsOwnText() {
        // The number 5 is skipped, which leaves two objects.
        JsonObjectList users = new JsonObjectList("[{\"username\":\"a\"},5,{\"username\":\"b\",\"isRemberPwd\":true}]");
        assertEquals(2, users.size());
        users.remove(0);
        // Round-trips the list through its own text.
        JsonObjectList again = new JsonObjectList(users.toString());
        assertEquals(1, again.size());
        assertEquals("b", again.get(0).optString("username"));
        assertTrue(again.get(0).optBoolean("isRemberPwd"));
    }

    @Test
    public void missingOrBadTextGivesEmptyList() {
        assertTrue(new JsonObjectList(null).isEmpty());
        assertTrue(new JsonObjectList("").isEmpty());
        // A JSON object that is not an array gives an empty list, as null and "" do.
        assertTrue(new JsonObjectList("{\"username\":\"a\"}").isEmpty());
    }
}

/*
 * Takes one RawDataEventsDB through its whole life: a lookup on an empty database, an insert, a
 * replace under the same key, a listing by type, a batch add, a single delete and a delete of
 * everything. The helper varies only key, type and other, so other shows which write won.
 */
package com.evrizo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RawDataEventsDBTest {

	private static RawDataEventStruct event(String key, String type, String other) {
		RawDataEventStruct es = new RawDataEventStruct();
		es.key = key;
		es.type = type;
		es.startDate = "start";
		es.endDate = "end";
		es.label = "ACC";
		es.value = "value";
		es.descriptor = "x,y,z,t;";
		es.other = other;
		return es;
	}

	@Test
	public void storeListsReadsAndDeletesEvents() {
		RawDataEventsDB db = new RawDataEventsDB(RuntimeEnvironment.getApplication(), "IMU_DB");
		// A key that was never stored gives null.
		assertNull(db.getEventFromKey("k1"));

		assertTrue(db.newEvent(event("k1", "RAW_DATA", "first")));
		// A second newEvent under k1 replaces the first rather than adding a row, as the count of
		// one and the text "second" show.
		assertTrue(db.newEvent(event("k1", "RAW_DATA", "second")));
		RawDataEventStruct read = db.getEventFromKey("k1");
		assertEquals(Arrays.asList("k1", "RAW_DATA", "start", "end", "ACC", "value", "x,y,z,t;", "second"),
				Arrays.asList(read.key, read.type, read.startDate, read.endDate, read.label, read.value, read.descriptor, read.other));
		assertEquals(1, db.getEventsFromType("RAW_DATA").size());
		assertNull(db.getEventFromKey("unknown"));

		// The batch mixes a replace (k1), a new row (k2) and another type (k3), so RAW_DATA grows
		// to two while OTHER gets one.
		assertTrue(db.addEventList(Arrays.asList(event("k1", "RAW_DATA", "third"), event("k2", "RAW_DATA", ""), event("k3", "OTHER", ""))));
		assertEquals(2, db.getEventsFromType("RAW_DATA").size());
		assertEquals("third", db.getEventFromKey("k1").other);
		assertEquals(1, db.getEventsFromType("OTHER").size());

		assertTrue(db.deleteEventWithKey("k1"));
		assertNull(db.getEventFromKey("k1"));
		// Only k2 remains of type RAW_DATA.
		assertEquals(1, db.getEventsFromType("RAW_DATA").size());

		// deleteAll clears rows of every type, as both empty lists below check.
		assertTrue(db.deleteAll());
		assertTrue(db.getEventsFromType("RAW_DATA").isEmpty());
		assertTrue(db.getEventsFromType("OTHER").isEmpty());
	}
}

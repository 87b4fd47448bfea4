/*
 * Tests MapData against the stub indoor map server, run once for the whole class: opening
 * community 78 and switching its level, names picked from a level's geometry, and the errors for
 * an unknown community or key.
 */
package com.bradeto.mapapi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.IndoorMapHelper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapDataTest
{
	@ClassRule
	public static final ExternalResource server = IndoorMapHelper.server();

	@Test
	public void openCommunityShowsTheMainLevelAndSetLevelAnother() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		MapData mapData = IndoorMapHelper.manager(events).getMapData();
		mapData.openCommunity(78);

		Object[] opened = events.next();
		Drawing drawing = (Drawing) opened[0];
		// Opening reports flags 0x11, while the later level change reports 0x10; the 0x01 bit is
		// the only difference.
		assertEquals(0x11, opened[2]);
		assertEquals("[Ground, First, Second]", drawing.getLevels().toString());
		// The first level, Ground, is the one shown right after opening.
		assertSame(drawing.getLevels().get(0), opened[1]);
		assertEquals("Bar", drawing.getLevels().get(0).geometryHitCheck(27, 9, true).getName());

		// 103 is a level id, not an index: it selects the third level, Second, within the same
		// drawing.
		mapData.setLevel(103);
		Object[] level = events.next();
		assertEquals(0x10, level[2]);
		assertSame(drawing, level[0]);
		assertSame(drawing.getLevels().get(2), level[1]);
		assertSame(level[1], mapData.getCurrentLevel());
		assertEquals("Library Bar", ((DrawingLevel) level[1]).geometryHitCheck(16, 15, true).getName());
	}

	@Test
	public void anEntityPickedInAGeometryKeepsItsOwnName() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		IndoorMapHelper.manager(events).getMapData().openCommunity(78);
		DrawingLevel ground = (DrawingLevel) events.next()[1];
		MapObjectInfo moi = new MapObjectInfo();
		// Entity 5001 in geometry 1002 has its own name; 5999 matches none there and gives an
		// empty name.
		moi.loadGeometry(ground.getGeometry(1002), ground, false, 5001);
		assertEquals("Fringe tickets", moi.getName());
		moi.loadGeometry(ground.getGeometry(1002), ground, false, 5999);
		assertEquals("", moi.getName());
	}

	@Test
	public void unknownCommunityAndUnknownKeyGiveErrors() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		BradetoManager manager = IndoorMapHelper.manager(events);
		manager.getMapData().openCommunity(999);
		assertArrayEquals(new Object[] { BradetoErrors.FAILED_REQUEST }, events.next());

		// The key is changed on the same manager, so only the next open is affected.
		manager.setRequestKey("SOME_OTHER_KEY");
		manager.getMapData().openCommunity(78);
		assertArrayEquals(new Object[] { BradetoErrors.INVALID_SESSION_KEY_ERROR }, events.next());
	}
}

package com.lanvevel.tellenia;

import static org.junit.Assert.assertEquals;

import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.lib.AppServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelleNiaActivityTest extends AppServerTestBase {

	@Test
	public void opensTheLoginScreenWithoutATokenAndTheMapWithOne() throws Exception {
		TelleNiaActivity launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), Screens.next(launcher));

		signIn("ana@example.com", "festival");
		launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		assertEquals(MapActivity.class.getName(), Screens.next(launcher));
	}
}

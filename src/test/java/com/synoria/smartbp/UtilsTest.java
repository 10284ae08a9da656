/*
 * Checks that optString, optInt and optJsonObject return the stored value and fall back to the
 * default or null when the key is missing, holds JSON null, or the object is null.
 */
package com.synoria.smartbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.synoria.smartbp.common.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON helpers the update prompt and the models read with. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void optReadsPresentValuesAndDefaultsOtherwise() throws Exception {
		JSONObject o = new JSONObject("{\"s\":\"7\",\"n\":null,\"i\":12,\"o\":{\"k\":1}}");
		assertEquals("7", Utils.optString(o, "s", "d"));
		// JSON null counts as absent, not as the text "null".
		assertEquals("d", Utils.optString(o, "n", "d"));
		assertEquals("d", Utils.optString(o, "missing", "d"));
		assertEquals("d", Utils.optString(null, "s", "d"));
		assertEquals(12, Utils.optInt(o, "i", -1));
		// optInt converts a numeric string, so "7" reads as 7.
		assertEquals(7, Utils.optInt(o, "s", -1));
		assertEquals(-1, Utils.optInt(o, "n", -1));
		assertEquals(-1, Utils.optInt(o, "missing", -1));
		assertEquals(-1, Utils.optInt(null, "i", -1));
		assertEquals(1, Utils.optJsonObject(o, "o").getInt("k"));
		assertNull(Utils.optJsonObject(o, "n"));
		assertNull(Utils.optJsonObject(o, "missing"));
		assertNull(Utils.optJsonObject(null, "o"));
	}
}

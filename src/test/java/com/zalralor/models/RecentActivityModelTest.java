/*
 * Checks that RecentActivityModel turns nested JSON objects into maps, keeps a JSON null as a
 * present key with a null value, and returns an empty list for a list name the JSON lacks.
 */
package com.zalralor.models;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecentActivityModelTest {
    @Test
    public void nestedObjectsBecomeMapsAndAnAbsentListIsEmpty() throws Exception {
        RecentActivityModel model = new RecentActivityModel(new JSONObject(
                "{\"users\": [{\"guid\": \"g\", \"creator\": {\"name\": \"ann\"}, \"associatedContent\": null}]}"));
        HashMap<String, Object> entry = model.getRecentActivity("users").get(0);
        assertEquals("ann", ((HashMap<?, ?>) entry.get("creator")).get("name"));
        assertTrue(entry.containsKey("associatedContent"));
        assertNull(entry.get("associatedContent"));
        // The JSON has no official list, so an empty list, not null, comes back.
        assertTrue(model.getRecentActivity("official").isEmpty());
    }
}

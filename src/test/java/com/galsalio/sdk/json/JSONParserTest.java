/*
 * Checks JSONParser turning JSONObject values into the app's model classes and writing them back.
 * The cases cover strings read as numbers, a JSON key that fills a field of another name, nested
 * lists and objects, and null for input that cannot be converted. toJSON and
 * JSONUtils.getJsonString are checked by parsing their output again. All input is written inline,
 * so each assertion can be traced to a key in the string above it.
 */
package com.galsalio.sdk.json;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.TaskDetails;
import com.galsalio.sdk.models.TaskJSONModel;
import com.galsalio.sdk.models.VotingJSONModel;
import com.galsalio.sdk.models.video.ServerVideoData;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideosQueryResult;
import com.galsalio.sdk.share.ShareCountInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void parsesShopModelWithRenamedPrivateAndCollectionFields() throws Exception {
        ContentJSONModel model = JSONParser.parse(new JSONObject(
                "{\"schemaVersion\":\"2\",\"bundles\":[{\"bundleId\":1,\"free\":true,\"tabBundleV2\":true,\"age\":\"3\","
                        + "\"stories\":[{\"storyId\":10,\"groups\":[1,2],\"stages\":[{\"stageId\":100,\"stageImage\":\"s.jpg\"}]}]}],"
                        + "\"features\":[],\"categories\":[{\"name\":\"All\",\"bundles\":[1],\"features\":[]}],\"baseUrl\":null}"),
                ContentJSONModel.class);

        // schemaVersion arrives as the string "2" and is read as the number 2, and a JSON null
        // leaves baseUrl null.
        assertEquals(2, model.schemaVersion);
        assertNull(model.baseUrl);
        CharBundle bundle = model.bundles.get(0);
        assertTrue(bundle.free);
        // The JSON key tabBundleV2 fills the field tabBundle.
        assertTrue(bundle.tabBundle);
        // With age "3", age 2 is refused and age 3 is accepted.
        assertFalse(bundle.isAvailableForAge(2));
        assertTrue(bundle.isAvailableForAge(3));
        CharStory story = bundle.getStoryById(10);
        // The story's group list and stage list are parsed too, and the only stage, id 100, is
        // returned as the default.
        assertEquals(2, story.groups.size());
        assertEquals(100, story.getDefaultStage().stageId);
        assertEquals(1, model.categories.size());
    }

    @Test
    public void parsesPrivateStaticAndInnerClassesAndFailsWithNull() throws Exception {
        VideosQueryResult videos = JSONParser.parse(new JSONObject(
                "{\"totalPages\":1,\"content\":[{\"id\":\"v1\",\"tags\":[\"a\",\"b\"],\"publishedAt\":\"1400000000000\","
                        + "\"categoryIds\":[{\"categoryId\":\"c1\",\"publishedAt\":5}]}]}"), VideosQueryResult.class);
        // A page holding a video with nested categoryIds objects parses to a non-null result.
        assertNotNull(videos);
        assertEquals(1, videos.totalPages);

        ServerVideoData video = JSONParser.parse(new JSONObject("{\"id\":\"v1\",\"tags\":[\"a\",\"b\"],\"publishedAt\":\"1400000000000\"}"),
                ServerVideoData.class);
        // getTags joins the tag list with a comma and a space, and the quoted publishedAt string
        // becomes a long.
        assertEquals("a, b", video.getTags());
        assertEquals(1400000000000L, video.publishedAt);

        VotingJSONModel poll = JSONParser.parse(new JSONObject("{\"id\":\"p\",\"meta\":{\"layout\":\"grid\"}}"), VotingJSONModel.class);
        // meta is parsed into a nested object with its own layout field.
        assertEquals("grid", poll.meta.layout);

        // A value that cannot be converted, here "many" for totalPages, makes parse return null
        // instead of throwing.
        assertNull(JSONParser.parse(new JSONObject("{\"totalPages\":\"many\"}"), VideosQueryResult.class));
    }

    @Test
    public void aCategoriesPageWithoutContentHasNoCategories() throws Exception {
        VideoCategoriesQueryResult page = JSONParser.parse(new JSONObject("{\"totalPages\":0}"), VideoCategoriesQueryResult.class);
        // With no content key, getCategories gives an empty list and getDefaultCategory gives
        // null, with no exception.
        assertTrue(page.getCategories().isEmpty());
        assertNull(page.getDefaultCategory());
    }

    @Test
    public void writesAndReadsBackModels() throws Exception {
        ShareCountInfo counts = new ShareCountInfo();
        counts.add("com.example.share");
        // One package name is written by toJSON and parsed back; the package lists match, and
        // writing the copy again gives the same text.
        ShareCountInfo back = JSONParser.parse(JSONParser.toJSON(counts), ShareCountInfo.class);
        assertEquals(counts.packages, back.packages);
        assertEquals(JSONParser.toJSON(counts).toString(), JSONParser.toJSON(back).toString());

        TaskJSONModel tasks = new TaskJSONModel();
        tasks.taskList = new ArrayList<TaskDetails>();
        TaskDetails task = new TaskDetails();
        task.storyId = "10";
        task.taskName = "watchAd";
        tasks.taskList.add(task);
        String json = JSONUtils.getJsonString(tasks);
        // The exact string comparison pins down the key order and the lack of spaces in
        // getJsonString's output.
        assertEquals("{\"taskList\":[{\"storyId\":\"10\",\"taskName\":\"watchAd\"}]}", json);
        // Reading that string back restores the task list.
        List<TaskDetails> read = JSONParser.parse(new JSONObject(json), TaskJSONModel.class).taskList;
        assertEquals("watchAd", read.get(0).taskName);
    }
}

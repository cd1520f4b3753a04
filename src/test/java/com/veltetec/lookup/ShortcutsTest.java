/*
 * Launches MainActivity through the Web helper under Robolectric and checks two outputs. One is
 * the dynamic shortcuts the app publishes, read from ShortcutManager and flattened by rank into
 * one string. The other is the requests that reach the web side's "request" listener when shortcut
 * intents arrive. Tests toggle the appearance shortcut with LookupVoice's appearanceShortcut call,
 * or deliver intents through the activity controller. They then compare the result against fixed
 * expected strings. Requests that arrive before the web side calls ready must be held and then
 * delivered in order.
 */
package com.veltetec.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    /** Rank: id, short label, long label, icon. */
    private static Map<Integer, String> shortcuts(Web web) {
        // The TreeMap sorts by rank, so toString lists rank 0 first, which is the order LAUNCH_SET
        // is written in.
        Map<Integer, String> byRank = new TreeMap<>();
        List<ShortcutInfo> published = web.activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        for (ShortcutInfo shortcut : published) {
            // The icon's resource id is turned back into its entry name, such as
            // ic_shortcut_voice, so the expected strings don't depend on generated resource
            // numbers.
            String icon = web.activity.getResources().getResourceEntryName(shortcut.getIcon().getResId());
            byRank.put(shortcut.getRank(), shortcut.getId() + ", " + shortcut.getShortLabel() + ", "
                + shortcut.getLongLabel() + ", " + icon);
        }
        // Two shortcuts with the same rank would overwrite each other in the map; this size check
        // fails the test instead of hiding one.
        assertEquals(published.size(), byRank.size());
        return byRank;
    }

    /** The requests that reached the web side's listener, each without its id; the ids are fresh. */
    private static List<String> requests(Web web, String listener) throws Exception {
        List<String> requests = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Each message sent to the listener's callback id carries one request under "data".
        for (JSONObject answer : web.answers(listener)) {
            JSONObject request = answer.getJSONObject("data");
            // HashSet.add returns false for an id it has already seen, so a reused request id
            // fails the test.
            assertTrue(ids.add(request.getString("id")));
            // Ids change from run to run, so each one is removed before toString and the rest is
            // compared against fixed strings.
            request.remove("id");
            requests.add(request.toString());
        }
        return requests;
    }

    /**
     * Five shortcuts at ranks 0 to 4 when the app starts, with zoho last; the appearance test
     * expects this set to come back.
     */
    private static final String LAUNCH_SET = "{0=voice, Voice, Speak a command, ic_shortcut_voice, "
        + "1=read, Read quote, Read my quote, ic_shortcut_read, "
        + "2=picture, Picture, Make the quote picture, ic_shortcut_picture, "
        + "3=designer, Designer, Open Layout Designer, ic_shortcut_designer, "
        + "4=zoho, Zoho, Send my quote to Zoho, ic_shortcut_zoho}";

    @Test
    public void launchBringsUpTheBridgeWithBothPluginsAndPublishesTheLaunchSet() {
        Web web = Web.launch(null);
        assertNotNull(web.activity.getBridge().getPlugin("LookupNative"));
        assertNotNull(web.activity.getBridge().getPlugin("LookupVoice"));
        assertEquals(LAUNCH_SET, shortcuts(web).toString());
    }

    @Test
    public void appearanceShortcutSwapsZohoForAppearanceAndBack() throws Exception {
        Web web = Web.launch(null);
        // Showing appearance puts it at rank 0, moves the others down one, and drops zoho, so
        // there are still five.
        web.answer(web.call("LookupVoice", "appearanceShortcut", "{\"show\":true}"));
        assertEquals("{0=appearance, Appearance, Change the appearance, ic_shortcut_appearance, "
            + "1=voice, Voice, Speak a command, ic_shortcut_voice, "
            + "2=read, Read quote, Read my quote, ic_shortcut_read, "
            + "3=picture, Picture, Make the quote picture, ic_shortcut_picture, "
            + "4=designer, Designer, Open Layout Designer, ic_shortcut_designer}", shortcuts(web).toString());
        web.answer(web.call("LookupVoice", "appearanceShortcut", "{\"show\":false}"));
        assertEquals(LAUNCH_SET, shortcuts(web).toString());
        web.answer(web.call("LookupVoice", "appearanceShortcut", "{\"show\":true}"));
        // Options without "show" are treated as hiding, so the launch set returns.
        web.answer(web.call("LookupVoice", "appearanceShortcut", "{}"));
        assertEquals(LAUNCH_SET, shortcuts(web).toString());
    }

    @Test
    public void eachShortcutActionSentToTheRunningActivityGivesItsRequest() throws Exception {
        Web web = Web.launch(null);
        // The listener is registered and ready is called first, so every intent below is delivered
        // at once rather than held.
        String listener = web.listen("request");
        web.answer(web.call("LookupVoice", "ready", "{}"));
        String p = "com.veltetec.lookup.", quote = "\"inApp\":true,\"confirmChanges\":true}";
        // Columns are the action suffix, the extra's key or null, the extra's value, and the
        // expected request. The command is trimmed, 310 x's are cut to 300, a blank or missing
        // command falls back to listening, and a 45-character quote extra is cut to 40.
        String[][] table = {
            { "VOICE", null, null, "{\"listen\":true}" },
            { "COMMAND", "command", "  price 2 cables  ", "{\"text\":\"price 2 cables\"," + quote },
            { "COMMAND", "command", "x".repeat(310), "{\"text\":\"" + "x".repeat(300) + "\"," + quote },
            { "COMMAND", "command", " ", "{\"listen\":true}" },
            { "COMMAND", null, null, "{\"listen\":true}" },
            { "ADD_TO_QUOTE", "items", "2 cables", "{\"text\":\"add 2 cables\"," + quote },
            { "ADD_TO_QUOTE", null, null, "{\"listen\":true}" },
            { "REMOVE_FROM_QUOTE", "items", "a plug", "{\"text\":\"remove a plug\"," + quote },
            { "READ_QUOTE", null, null, "{\"tool\":\"quoteAction\",\"arguments\":{\"action\":\"read back\"},"
                + "\"text\":\"Read my quote\"," + quote },
            { "LAYOUT_DESIGNER", null, null, "{\"tool\":\"quoteAction\",\"arguments\":{\"action\":\"Layout Designer\"},"
                + "\"text\":\"Open my quote in the Layout Designer\"," + quote },
            { "SEND_TO_ZOHO", null, null, "{\"tool\":\"quoteAction\",\"arguments\":{\"action\":\"create in Zoho\"},"
                + "\"text\":\"Send my quote to Zoho\"," + quote },
            { "QUOTE_PICTURE", null, null, "{\"tool\":\"quoteAction\",\"arguments\":{\"action\":\"make picture\"},"
                + "\"text\":\"Make the quote picture\"," + quote },
            { "QUOTE_PICTURE", "quote", "q".repeat(45), "{\"tool\":\"quoteAction\",\"arguments\":{\"action\":"
                + "\"make picture\",\"quote\":\"" + "q".repeat(40) + "\"},\"text\":\"Make a picture of "
                + "q".repeat(40) + "\"," + quote },
            { "APPEARANCE", null, null, "{\"appearance\":true}" },
        };
        List<String> expected = new ArrayList<>();
        for (String[] row : table) {
            Intent intent = new Intent(p + row[0]);
            if (row[1] != null) intent.putExtra(row[1], row[2]);
            // newIntent delivers the action to the activity that is already running, as a shortcut
            // tap does while the app is open.
            web.controller.newIntent(intent);
            expected.add(row[3]);
        }
        // Neither ACTION_MAIN nor an unknown action adds a row to expected, so both must produce
        // no request.
        web.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        web.controller.newIntent(new Intent(p + "UNKNOWN"));
        assertEquals(expected, requests(web, listener));
    }

    @Test
    public void requestsBeforeReadyWaitInOrderAndTheLaunchIntentIsHandledOnce() throws Exception {
        Web web = Web.launch("com.veltetec.lookup.ADD_TO_QUOTE", "items", "2 cables");
        web.controller.newIntent(new Intent("com.veltetec.lookup.VOICE"));
        String listener = web.listen("request");
        // Before ready, nothing has reached the listener, even though two requests already exist.
        assertEquals(0, web.answers(listener).size());
        web.answer(web.call("LookupVoice", "ready", "{}"));
        web.controller.newIntent(new Intent("com.veltetec.lookup.APPEARANCE"));
        // The launch intent's request comes first and appears only once, then VOICE, which waited
        // for ready, then APPEARANCE.
        assertEquals(List.of("{\"text\":\"add 2 cables\",\"inApp\":true,\"confirmChanges\":true}",
            "{\"listen\":true}", "{\"appearance\":true}"), requests(web, listener));
    }
}

package com.veltetec.lookup;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app as the launcher does, under Robolectric.
 * mvn -q test -Dtest=Launch [-Daction=com.veltetec.lookup.ADD_TO_QUOTE "-Dextra.items=2 cables"]
 * Then makes the web side's first two calls and prints the shortcuts and what the web side gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        List<String> extras = new ArrayList<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("extra.")) extras.addAll(List.of(key.substring(6), System.getProperty(key)));
        }
        Web web = Web.launch(System.getProperty("action"), extras.toArray(new String[0]));
        web.listen("request");
        web.answer(web.call("LookupVoice", "ready", "{}"));
        System.out.println("Shortcuts:");
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>(ShortcutManagerCompat.getDynamicShortcuts(web.activity));
        shortcuts.sort((a, b) -> a.getRank() - b.getRank());
        for (ShortcutInfoCompat shortcut : shortcuts) {
            System.out.println("  " + shortcut.getRank() + " " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\"");
        }
        System.out.println("To the web side:");
        for (JSONObject message : web.messages()) System.out.println("  " + message);
    }
}

package com.veltetec.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    /** Rank: id, short label, long label, icon. */
    private static Map<Integer, String> shortcuts(Web web) {
        Map<Integer, String> byRank = new TreeMap<>();
        List<ShortcutInfo> published = web.activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        for (ShortcutInfo shortcut : published) {
            String icon = web.activity.getResources().getResourceEntryName(shortcut.getIcon().getResId());
            byRank.put(shortcut.getRank(), shortcut.getId() + ", " + shortcut.getShortLabel() + ", "
                + shortcut.getLongLabel() + ", " + icon);
        }
        assertEquals(published.size(), byRank.size());
        return byRank;
    }

    @Test
    public void launchBringsUpTheBridgeWithBothPluginsAndPublishesTheLaunchSet() {
        Web web = Web.launch(null);
        assertNotNull(web.activity.getBridge().getPlugin("LookupNative"));
        assertNotNull(web.activity.getBridge().getPlugin("LookupVoice"));
        assertEquals("{0=voice, Voice, Speak a command, ic_shortcut_voice, "
            + "1=read, Read quote, Read my quote, ic_shortcut_read, "
            + "2=picture, Picture, Make the quote picture, ic_shortcut_picture, "
            + "3=designer, Designer, Open Layout Designer, ic_shortcut_designer, "
            + "4=zoho, Zoho, Send my quote to Zoho, ic_shortcut_zoho}", shortcuts(web).toString());
    }
}

/*
 * Hosts the Capacitor bridge and registers the two plugins before the bridge starts. It also
 * publishes the launcher's dynamic shortcuts, each of which reopens this activity with one of
 * LookupVoicePlugin's action strings. Each create publishes the set without the appearance
 * shortcut, and the plugin's appearanceShortcut method calls publishShortcuts again to swap it in
 * or out.
 */
package com.veltetec.lookup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created
        registerPlugin(LookupNativePlugin.class);
        registerPlugin(LookupVoicePlugin.class);
        super.onCreate(savedInstanceState);
        // Every create resets to the set without the appearance shortcut, so a shown appearance
        // shortcut gives way to the send-quote one again.
        publishShortcuts(this, false);
    }

    // Publishes the launcher's dynamic shortcuts; the appearance shortcut
    // takes the place of the Zoho one.
    static void publishShortcuts(Context context, boolean includeAppearance) {
        // Removes only the shortcut being swapped out; the others are pushed again and updated by
        // id.
        ShortcutManagerCompat.removeDynamicShortcuts(
            context,
            Collections.singletonList(includeAppearance ? "zoho" : "appearance")
        );
        // Ranks follow push order. With appearance shown it is 0 and designer is 4; without it
        // voice is 0 and the send-quote shortcut is 4.
        int rank = 0;
        if (includeAppearance) {
            shortcut(context, "appearance", rank++, R.string.appearance_shortcut_short,
                R.string.appearance_shortcut_long, R.drawable.ic_shortcut_appearance,
                LookupVoicePlugin.ACTION_APPEARANCE);
        }
        shortcut(context, "voice", rank++, R.string.voice_shortcut_short,
            R.string.voice_shortcut_long, R.drawable.ic_shortcut_voice, LookupVoicePlugin.ACTION_VOICE);
        shortcut(context, "read", rank++, R.string.read_shortcut_short,
            R.string.read_shortcut_long, R.drawable.ic_shortcut_read, LookupVoicePlugin.ACTION_READ);
        shortcut(context, "picture", rank++, R.string.picture_shortcut_short,
            R.string.picture_shortcut_long, R.drawable.ic_shortcut_picture, LookupVoicePlugin.ACTION_PICTURE);
        shortcut(context, "designer", rank++, R.string.designer_shortcut_short,
            R.string.designer_shortcut_long, R.drawable.ic_shortcut_designer, LookupVoicePlugin.ACTION_DESIGNER);
        // With appearance shown, the send-quote shortcut is left out, so five dynamic shortcuts
        // are pushed either way.
        if (includeAppearance) return;
        shortcut(context, "zoho", rank, R.string.zoho_shortcut_short,
            R.string.zoho_shortcut_long, R.drawable.ic_shortcut_zoho, LookupVoicePlugin.ACTION_ZOHO);
    }

    private static void shortcut(
        Context context, String id, int rank, int shortLabel, int longLabel,
        int icon, String action
    ) {
        // The intent names this activity and carries only the action, which LookupVoicePlugin
        // reads in requestFor.
        ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(context.getString(shortLabel))
            .setLongLabel(context.getString(longLabel))
            .setIcon(IconCompat.createWithResource(context, icon))
            .setRank(rank)
            .setIntent(new Intent(action, null, context, MainActivity.class))
            .build());
    }
}

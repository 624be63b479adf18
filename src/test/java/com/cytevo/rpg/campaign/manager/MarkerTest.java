package com.cytevo.rpg.campaign.manager;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.view.EditableTextView;
import com.cytevo.rpg.campaign.manager.activities.MapActivity;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.cytevo.rpg.campaign.manager.MapsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class MarkerTest {

    @Before
    public void setUp() throws Exception {
        campaign();
    }

    @Test
    public void masterFormatsAndSavesTheDetailsAndThePlayerSeesThemFormattedReadOnly() throws Exception {
        ParseObject guild = marker("Guild hall", groupPin, false, "620|420");
        MapActivity map = openMap(master);
        MarkerActivity pin = open(map, guild);
        EditableTextView title = pin.findViewById(R.id.titleEdit);
        title.requestFocus();
        title.setText("Thieves guild");
        EditableTextView desc = pin.findViewById(R.id.descEdit);
        desc.requestFocus();
        desc.setText("Ask for Mara at dusk");
        desc.setSelection(0, 3);
        pin.findViewById(R.id.bold_btn).performClick();
        desc.setSelection(8, 12);
        pin.findViewById(R.id.font_color_btn).performClick();
        RecyclerView colors = pin.findViewById(R.id.color_list);
        assertTrue(Host.idleUntil(() -> colors.getChildCount() > 1, 5));
        colors.getChildAt(1).performClick();
        menu(pin, R.id.save);
        pin.findViewById(R.id.hidden).performClick();
        assertTrue(Host.idleUntil(() -> server("Marker", guild.getObjectId()).optBoolean("Hidden"), 15));
        pin.findViewById(R.id.hidden).performClick();
        assertTrue(Host.idleUntil(() -> !server("Marker", guild.getObjectId()).optBoolean("Hidden"), 15));
        JSONObject row = server("Marker", guild.getObjectId());
        assertTrue(row.getString("Name"), row.getString("Name").contains("Thieves guild"));
        assertTrue(row.getString("Desc"), row.getString("Desc").contains("<b>Ask</b>") && row.getString("Desc").contains("color:"));

        // The Master's notes, saved by Back.
        TabLayout tabs = pin.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        View[] master = new View[1];
        assertTrue(Host.idleUntil(() -> (master[0] = pin.findViewById(R.id.descEditMaster)) != null, 5));
        master[0].requestFocus();
        ((EditableTextView) master[0]).setText("She is a spy");
        pin.onBackPressed();
        assertTrue(Host.idleUntil(() -> server("Marker", guild.getObjectId()).optString("DescMaster").contains("She is a spy"), 15));

        // The player may not write this pin setting: read-only views, formatted, without the Master's notes.
        map.onBackPressed();
        MarkerActivity read = open(openMap(player), guild);
        assertEquals(View.GONE, read.findViewById(R.id.titleEdit).getVisibility());
        assertEquals("Thieves guild", ((TextView) read.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.GONE, read.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.setting).getVisibility());
        Spanned shown = (Spanned) ((TextView) read.findViewById(R.id.descText)).getText();
        assertEquals("Ask for Mara at dusk", shown.toString());
        assertEquals(1, shown.getSpans(0, 3, StyleSpan.class).length);
        assertEquals(1, shown.getSpans(8, 12, ForegroundColorSpan.class).length);
    }

    // ---- helpers ----

    /** Taps the marker's pin on the map and opens the marker screen it asks for. */
    static MarkerActivity open(MapActivity map, ParseObject marker) {
        MarkerActivity pin = (MarkerActivity) Host.launch(tap(map, marker));
        assertTrue(Host.idleUntil(() -> pin.findViewById(R.id.titleEdit) != null && pin.findViewById(R.id.descEdit) != null, 15));
        return pin;
    }

    static void menu(MarkerActivity pin, int item) {
        ((Toolbar) pin.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }
}

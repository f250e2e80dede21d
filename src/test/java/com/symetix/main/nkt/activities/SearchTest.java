/*
 * Opens SearchActivity either from the main menu or with a search_value extra, which makes it a
 * picker. type sets the text and waits for a given group to become visible: the list, text_layout1
 * for empty text or text_layout2 when nothing matches. Clicking a row starts a company or event
 * card with the ids of that section, while the picker instead finishes with the dest ids and title
 * of the clicked row.
 */
package com.symetix.main.nkt.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.symetix.host.AppHost;
import com.symetix.main.nkt.MainActivity;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        AppHost.stopAds();
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static Intent fromMenu() {
        // The picker test calls this only for its storage and main-screen setup and ignores the
        // intent.
        AppHost.mountStorage(null);
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.button_search).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Types the text and waits until the screen shows the given group. */
    private static void type(Activity search, String text, int shown) {
        ((EditText) search.findViewById(R.id.search_text)).setText(text);
        // Polls until the group is visible. A group that is already visible passes at once, so
        // calls alternate groups or check the rows afterwards.
        AppHost.waitFor(() -> search.findViewById(shown).getVisibility() == View.VISIBLE);
    }

    private static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(list, texts);
        return texts;
    }

    @Test
    public void typedTextListsCompaniesAndEventsAndOpensTheirCards() {
        Activity search = open(fromMenu());
        assertEquals(View.VISIBLE, search.findViewById(R.id.text_layout1).getVisibility());
        ListView list = search.findViewById(R.id.list);

        type(search, "выставк", R.id.list);
        // Companies and program events each come under a header with their count, each row showing
        // a name and a description.
        assertEquals(Arrays.asList("Компании", "(2)", "Гостиница Выставочная",
                "Гостиница рядом с выставкой, 120 номеров.", "Отель Парк",
                "Отель в парковой зоне, трансфер на выставку.", "Программа", "(3)", "Деловой ужин",
                "Встреча участников выставки.", "Закрытие выставки", "Закрытие выставки",
                "Открытие выставки", "Открытие выставки"), rows(list));

        // Position 5 is the second event row, because headers occupy positions 0 and 3. Its idList
        // holds only the event ids, so pos is 1.
        shadowOf(list).performItemClick(5);
        Intent card = shadowOf(search).getNextStartedActivity();
        assertEquals(EventDescriptionActivity.class.getName(), card.getComponent().getClassName());
        assertArrayEquals(new int[] {204, 206, 201}, card.getIntArrayExtra("idList"));
        assertEquals(1, card.getIntExtra("pos", -1));
        // Position 2 is the second company; its idList holds the two company ids.
        shadowOf(list).performItemClick(2);
        card = shadowOf(search).getNextStartedActivity();
        assertEquals(CompanyDescriptionActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(107, card.getIntExtra("id", -1));
        assertArrayEquals(new int[] {106, 107}, card.getIntArrayExtra("idList"));

        type(search, "нетакогослова", R.id.text_layout2);
        type(search, "мастер-класс", R.id.list);
        assertTrue(rows(list).contains("Кровельные решения"));
        type(search, "", R.id.text_layout1);
        // A leading double quote still finds the matching company.
        type(search, "\"кровл", R.id.list);
        assertTrue(rows(list).contains("Вектор Кровля"));
    }

    @Test
    public void startedWithSearchValueReturnsThePavilionsDestIds() {
        fromMenu();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("search_value", "энерги");
        Activity picker = open(intent);
        ListView list = picker.findViewById(R.id.list);
        // The picker lists five rows for this text; the fifth row's pavilion dest ids and title
        // come back as the result.
        AppHost.waitFor(() -> list.getCount() == 5);
        shadowOf(list).performItemClick(4);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new int[] {502}, result.getIntArrayExtra("dest_id"));
        assertEquals("Энергия будущего", result.getStringExtra("title"));
    }
}

/*
 * Builds result list views directly on a RecyclerView laid out by hand at 480 by 1600 pixels, and
 * checks their geometry and content with no screen or server involved. The first test stacks a
 * SectionDecoration from DecorationBuilder with a ChatDividerDecoration and measures the gaps
 * between rows. The second binds a placeholder row and a contact row through ContactListAdapter.
 * The last two cover SlidingLayer's open and closed states and how ContactImageView picks between
 * a cached picture and initials. tearDown clears the ImageCache singleton because the image test
 * puts a bitmap into it.
 */
package org.belrito.iris.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.adapters.SearchHeaderAdapter;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.image.ImageCache;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultListViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ImageCache.getInstance(context).clear();
    }

    /**
     * With setSectionType(1), the type picks the section heading: in the first test 1, 2 and 4
     * fall under Contacts, Phone contacts and the directory heading.
     */
    private static ContactItem item(String id, String name, int type) {
        ContactItem item = new ContactItem();
        item.setId(id);
        item.setName(name);
        item.setType(type);
        return item;
    }

    /**
     * A bare Contact that has only an id, used for placeholder rows such as -100 and -400.
     */
    private static Contact placeholder(String id) {
        Contact contact = new Contact();
        contact.setId(id);
        return contact;
    }

    private static RecyclerView layOut(RecyclerView list) {
        // The list is measured and laid out by hand because it is never attached to a window;
        // EXACTLY fixes its size at 480 by 1600.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Space between the bottom of row i-1 and the top of row i. */
    private static int gap(RecyclerView list, int i) {
        // Child index i is row i only while no row has scrolled off, which holds for these short
        // lists starting at the top.
        return list.getChildAt(i).getTop() - list.getChildAt(i - 1).getBottom();
    }

    @Test
    public void rowsAreGroupedUnderTheirSourceAndTheDirectoryHeaderNamesTheQuery() {
        ArrayList<Contact> rows = new ArrayList<>(Arrays.asList(item("anna", "Anna Rossi", 1),
                item("7", "Mum", 2), item("marco", "Marco Bianchi", 4), placeholder("-400")));
        ContactListAdapter adapter = new ContactListAdapter(context, 0, rows, null);
        // Section type 1 turns grouping by source on; later in the test 0 turns it off.
        adapter.setSectionType(1);
        SearchHeaderAdapter headers = new SearchHeaderAdapter(rows);
        // The trailing space is dropped in the heading, which reads "ma".
        headers.setQuery("ma ");
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        DecorationBuilder builder = new DecorationBuilder();
        builder.setAdapter(adapter);
        builder.setRecyclerView(list);
        builder.setHeaderAdapter(headers);
        SectionDecoration decoration = builder.build();
        list.addItemDecoration(decoration);
        // The header height read from the decoration is passed to the divider decoration and is
        // also the expected offset below.
        int header = decoration.getHeaderHeight();
        list.addItemDecoration(new ChatDividerDecoration(context, R.color.SymbolicGray, R.dimen.overflow_menu_left_margin, header));
        layOut(list);

        // the first row leaves room for the pinned header, each new section for its own header
        assertEquals(header, list.getChildAt(0).getTop());
        // Rows 1 and 2 each start a new section, so their gap is the header plus a 1-pixel
        // divider, 1 + header; row 3 stays in the directory section and gets only the divider.
        assertEquals(1 + header, gap(list, 1));
        assertEquals(1 + header, gap(list, 2));
        assertEquals(1, gap(list, 3));
        assertEquals("Contacts", decoration.getTitle(0));
        assertEquals("Phone contacts", decoration.getTitle(1));
        assertEquals("Directory results for \"ma\"", decoration.getTitle(2));
        // The -400 placeholder takes the directory section's title.
        assertEquals(decoration.getTitle(2), decoration.getTitle(3));

        // a new query shows in the header once the decoration is reset
        headers.setQuery("");
        // The title is cached: changing the query alone leaves it as it was until reset is called.
        assertEquals("Directory results for \"ma\"", decoration.getTitle(2));
        decoration.reset();
        assertEquals("Directory", decoration.getTitle(2));

        // without sections no header room is left between rows
        adapter.setSectionType(0);
        // invalidateItemDecorations makes the next layout ask the decorations for their offsets
        // again.
        list.invalidateItemDecorations();
        layOut(list);
        assertEquals(1, gap(list, 1));
        assertEquals(1, gap(list, 2));
    }

    @Test
    public void contactRowsShowTheMatchAndPlaceholderRowsTheirState() {
        Contact empty = placeholder("-100");
        ContactItem marco = item("marco", "Marco Bianchi", 4);
        marco.setChatId("marco.bianchi@belrito.com");
        ArrayList<Contact> rows = new ArrayList<>(Arrays.asList(empty, marco));
        View.OnClickListener listener = v -> { };
        ContactListAdapter adapter = new ContactListAdapter(context, 0, rows, listener);
        // With stable ids, a placeholder's item id is its numeric id, -100.
        adapter.setHasStableIds(true);
        adapter.setSearchQuery("bian");
        adapter.setSearchMode(ContactListAdapter.SEARCH_MODE_CHAT);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        layOut(list);

        View placeholderRow = list.getChildAt(0);
        assertEquals("No matches", ((TextView) placeholderRow.findViewById(R.id.contact_name)).getText().toString());
        // The placeholder row shows "No matches" and takes no clicks, while the contact row below
        // is tagged with its item and given the listener.
        assertFalse(placeholderRow.isClickable());
        assertEquals(-100L, adapter.getItemId(0));

        View row = list.getChildAt(1);
        assertSame(marco, row.getTag());
        assertTrue(row.hasOnClickListeners());
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.contact_name)).getText();
        StyleSpan[] bold = name.getSpans(0, name.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        // Exactly one bold span must cover "Bian" in the name although the query is "bian", so the
        // match ignores case.
        assertEquals("Bian", name.subSequence(name.getSpanStart(bold[0]), name.getSpanEnd(bold[0])).toString());
        TextView detail = row.findViewById(R.id.contact_detail);
        assertEquals(View.VISIBLE, detail.getVisibility());
        // In SEARCH_MODE_CHAT the detail line is visible and shows the chat id.
        assertEquals("marco.bianchi@belrito.com", detail.getText().toString());
        assertTrue(adapter.containsItem(marco));
        // An index past the end returns null rather than throwing.
        assertNull(adapter.getItemAt(2));
    }

    @Test
    public void layerSlidesInAndOutOfTheSideItSticksTo() {
        SlidingLayer layer = new SlidingLayer(context, null);
        layer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Laid out 200 high, the height that closing to the bottom later uses as translationY.
        layer.layout(0, 600, 480, 800);
        assertFalse(layer.isOpened());
        assertEquals(View.GONE, layer.getVisibility());

        layer.setStickTo(SlidingLayer.STICK_TO_BOTTOM);
        // openLayer(false) and closeLayer(false) change the state before they return, so it is
        // checked with no looper run.
        layer.openLayer(false);
        assertTrue(layer.isOpened());
        assertEquals(View.VISIBLE, layer.getVisibility());
        layer.closeLayer(false);
        assertFalse(layer.isOpened());
        assertEquals(View.GONE, layer.getVisibility());
        // Closed at the bottom, the layer sits its own height, 200, below; closed on the left, it
        // sits its width, 480, to the left.
        assertEquals(200f, layer.getTranslationY(), 0f);

        layer.setStickTo(SlidingLayer.STICK_TO_LEFT);
        layer.openLayer(false);
        layer.closeLayer(false);
        assertEquals(-480f, layer.getTranslationX(), 0f);
    }

    @Test
    public void contactImageComesFromTheCacheElseTheInitials() {
        ImageView target = new ImageView(context);
        ContactInfo contact = new ContactInfo();
        contact.setDisplayName("Anna Maria Rossi");
        new ContactImageView(context).loadImage("anna@belrito.com", target, contact, 0);
        // With nothing cached, the target gets an initials image, not a BitmapDrawable.
        assertFalse(target.getDrawable() instanceof BitmapDrawable);
        // Initials take the first letters of the first and last words, so "Anna Maria Rossi" gives
        // "AR"; a blank name gives "?".
        assertEquals("AR", ContactImageView.initials(contact.getDisplayName()));
        assertEquals("?", ContactImageView.initials(" "));

        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ImageCache.getInstance(context).put("anna@belrito.com", picture);
        new ContactImageView(context).loadImage("anna@belrito.com", target, contact, 0);
        // Once the bitmap is cached, a last argument of 0 shows it as a RoundedBitmapDrawable,
        // while 2 sets a plain BitmapDrawable.
        assertSame(picture, ((RoundedBitmapDrawable) target.getDrawable()).getBitmap());
        new ContactImageView(context).loadImage("anna@belrito.com", target, contact, 2);
        assertNotNull(((BitmapDrawable) target.getDrawable()).getBitmap());
    }
}

/*
 * Tests the main screen after a real login against ApiServer. Tabs are shown through the
 * ViewPager, and FCommon.fragments gives each tab's fragment by position. Loading runs on real
 * threads, so each check waits with waitFor. Request counts on the server show when and how often
 * each tab asks for data. Further tests cover the unread counter, the status dialog, refresh,
 * logout and exit.
 */
package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen (AMain and its tabs), logged in from ABoot, against the stand-in server. */
public class MainTest extends AppTestBase {

    /**
     * The main screen is set by each test from loginToMain and read by the helpers.
     */
    private AMain main;

    private ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    /** Shows a tab as the user's swipe would, and waits until its list has rows. */
    private ListView showList(int position, int listId) {
        pager().setCurrentItem(position);
        // The fragment for this position must exist once setCurrentItem returns, or this lookup
        // fails with a null.
        ListView lv = (ListView) FCommon.fragments.get(position).fView.findViewById(listId);
        // Rows arrive after an asynchronous load, so the wait ends only when the adapter has at
        // least one row.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    private GridView showGrid(int position) {
        pager().setCurrentItem(position);
        // grid is a pull-to-refresh wrapper; its refreshable view is the GridView that holds the
        // cells.
        GridView grid = FCommon.fragments.get(position).grid.getRefreshableView();
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /** Lays a list row out on a 360 px wide screen, as the list would draw it. */
    private static View laidOut(View row) {
        // The width is exact at 360 px and the height unspecified, so the row takes its natural
        // height before the layout call.
        row.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 360, row.getMeasuredHeight());
        return row;
    }

    @Test
    public void tabsFromTheListsAndEachPageLoadsWhenShown() {
        main = loginToMain("anna", "anna123");
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        String[] titles = {"Wiadomości", "Miejsca", "Wszyscy", "Online", "W pobliżu"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        // The app opens on position 2, "Wszyscy", and does not request messages until tab 0 is
        // shown.
        assertEquals(2, pager().getCurrentItem());
        assertEquals(0, count("messages"));
        showList(0, R.id.lvMsgs);
        assertEquals(0, Global.actualPosition);
        assertEquals(1, count("messages"));
    }

    @Test
    public void conversationsUnreadBoldCachedAndTapOpensConversation() {
        main = loginToMain("anna", "anna123");
        ListView lv = showList(0, R.id.lvMsgs);
        // Row 0 is an unread conversation (bold, white) and row 1 a read one (grey, not bold).
        assertEquals(2, lv.getAdapter().getCount());
        View unread = lv.getAdapter().getView(0, null, lv), read = lv.getAdapter().getView(1, null, lv);
        TextView unreadTxt = (TextView) unread.findViewById(R.id.tvTxt), readTxt = (TextView) read.findViewById(R.id.tvTxt);
        assertEquals("jan", ((TextView) unread.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(Typeface.BOLD, unreadTxt.getTypeface().getStyle());
        assertEquals(0xffffffff, unreadTxt.getCurrentTextColor());
        assertEquals(0xffcccccc, readTxt.getCurrentTextColor());
        // A null typeface means the default face, which is not bold, so both cases pass.
        assertFalse(readTxt.getTypeface() != null && readTxt.getTypeface().isBold());
        // Conversations are cached in the settings in the time, separator, JSON format.
        assertTrue(Global.settings.getString("msgsData", "").contains("-=|separator|=-"));

        laidOut(unread);
        // Once laid out, the unread count must end before the time view starts, so the two do not
        // overlap.
        assertTrue(unread.findViewById(R.id.tvCount).getRight() < unread.findViewById(R.id.tvTime).getLeft());

        lv.performItemClick(unread, 0, 0);
        assertEquals("jan", started(AUserMsgs.class).getStringExtra("user_name"));
    }

    @Test
    public void emptyConversationsTellTheUser() {
        main = loginToMain("ola", "ola123");
        pager().setCurrentItem(0);
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.info_empty_list).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void placesRowsAndTapToast() {
        main = loginToMain("anna", "anna123");
        ListView lv = showList(1, R.id.lvPlaces);
        View row = lv.getAdapter().getView(0, null, lv);
        // A place row shows its name in tvUserName, its city in tvTxt and a distance in km.
        assertEquals("Kawiarnia Pod Arkadami", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("Kraków", ((TextView) row.findViewById(R.id.tvTxt)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvDistance)).getText().toString().endsWith(" km"));
        View club = laidOut(lv.getAdapter().getView(1, null, lv));
        TextView all = (TextView) club.findViewById(R.id.tvTime), now = (TextView) club.findViewById(R.id.tvCount);
        // Together the two views read "54 / 1", and the total view ends where the current count
        // begins.
        assertEquals("54 / 1", all.getText() + "" + now.getText());
        assertTrue(all.getRight() <= now.getLeft());
        View empty = laidOut(lv.getAdapter().getView(2, null, lv));
        assertEquals("0", ((TextView) empty.findViewById(R.id.tvTime)).getText().toString());
        // A place with no one present shows "0" as its total, and its count view takes no width.
        assertEquals(0, empty.findViewById(R.id.tvCount).getWidth());
        lv.performItemClick(row, 0, 0);
        assertEquals("Jeszcze nie działa :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peopleGridCachedPullToRefreshAndTapOpensProfile() {
        main = loginToMain("anna", "anna123");
        GridView grid = showGrid(2);
        assertEquals(3, grid.getAdapter().getCount());
        // The grid's column count comes from Global.numColumns.
        assertEquals(Global.numColumns, grid.getNumColumns());
        assertTrue(Global.settings.getString("listData_all", "").contains("-=|separator|=-"));

        int before = count("list");
        ((FPeople) FCommon.fragments.get(2)).onRefresh(FCommon.fragments.get(2).grid);
        // onRefresh is called directly, as the pull gesture would call it. The wait requires one
        // more list request and FCommon.taskOn back to false, so the refresh has finished.
        waitFor(() -> count("list") == before + 1 && !FCommon.taskOn);

        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        assertEquals("jan", started(AUser.class).getStringExtra("user_name"));
    }

    @Test
    public void refreshDropsTheTabsDataAndLoadsItAgain() {
        main = loginToMain("anna", "anna123");
        showList(1, R.id.lvPlaces);
        int before = count("places");
        // Refresh clears placesData at once, before the reload, and the reload then makes exactly
        // one more places request.
        shadowOf(main).clickMenuItem(R.id.mRefresh);
        assertNull(Global.placesData);
        waitFor(() -> Global.placesData != null);
        assertEquals(before + 1, count("places"));

        showGrid(2);
        // With no server, the people tab shows its progress bar and hides it again once the
        // request fails.
        server.stop(); // no answer: the tab stops loading
        shadowOf(main).clickMenuItem(R.id.mRefresh);
        View pb = FCommon.fragments.get(2).fView.findViewById(R.id.pbPeople);
        assertEquals(View.VISIBLE, pb.getVisibility());
        waitFor(() -> pb.getVisibility() == View.GONE);
    }

    @Test
    public void statusDialogLoadsSendsAndShowsTheNewStatus() {
        main = loginToMain("anna", "anna123");
        shadowOf(main).clickMenuItem(R.id.mStatus);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        Spinner sp = (Spinner) d.findViewById(R.id.spStatus);
        EditText et = (EditText) d.findViewById(R.id.etStatus);
        // The dialog fills its fields from the server's saved status, so the wait ends when the
        // text arrives.
        waitFor(() -> "Chętnie pogadam przy kawie".equals(et.getText().toString()));
        assertEquals("Rozmowa", sp.getSelectedItem());
        // The spinner's item text is black.
        assertEquals(Color.BLACK, ((TextView) sp.getAdapter().getView(0, null, sp)).getCurrentTextColor());

        // Position 3 is "Związek", as the reload below confirms.
        sp.setSelection(3);
        et.setText("Szukam kogoś");
        ((CheckBox) d.findViewById(R.id.chPublic)).setChecked(true);
        d.findViewById(R.id.bSetStatus).performClick();
        // The toast confirms the server accepted the status.
        waitFor(() -> "Ustawiono status".equals(ShadowToast.getTextOfLatestToast()));

        // The fields are cleared first, so the refill on reopening proves the new status was saved
        // on the server.
        sp.setSelection(0);
        et.setText("");
        shadowOf(main).clickMenuItem(R.id.mStatus);
        waitFor(() -> "Szukam kogoś".equals(et.getText().toString()));
        assertEquals("Związek", sp.getSelectedItem());
    }

    @Test
    public void unreadCounterShowsCountOpensMessagesAndHidesAtZero() {
        main = loginToMain("anna", "anna123");
        // The unread counter is the action view of the messages menu item.
        View counter = main.msgsItem.getActionView();
        TextView tv = (TextView) counter.findViewById(R.id.tvPmCount);
        assertEquals("1", tv.getText().toString());
        assertEquals(View.VISIBLE, tv.getVisibility());
        // Tapping the counter switches to the conversations tab at position 0, as the menu item
        // does.
        counter.performClick();
        assertEquals(0, pager().getCurrentItem());

        pager().setCurrentItem(2);
        shadowOf(main).clickMenuItem(R.id.mMsgs);
        assertEquals(0, pager().getCurrentItem());

        ListView lv = showList(0, R.id.lvMsgs);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        open(AUserMsgs.class); // reading jan's message
        // Opening jan's conversation makes one "msg" request, and the unread count drops to 0.
        waitFor(() -> count("msg") == 1 && Global.pm_new_count == 0);
        shadowOf(main).clickMenuItem(R.id.mRefresh);
        // A refresh then hides the counter because the count is zero.
        waitFor(() -> tv.getVisibility() == View.GONE);
    }

    @Test
    public void meOpensOwnProfile() {
        main = loginToMain("anna", "anna123");
        shadowOf(main).clickMenuItem(R.id.mMe);
        assertEquals("anna", started(AUser.class).getStringExtra("user_name"));
    }

    @Test
    public void logoutDropsTokenAndNextStartAsksToLogIn() {
        main = loginToMain("anna", "anna123");
        shadowOf(main).clickMenuItem(R.id.mLogout);
        // Logout toasts, starts ALogin, clears isLogged and removes the token from the settings,
        // so the next launch asks to log in.
        assertEquals("Wylogowano", ShadowToast.getTextOfLatestToast());
        started(ALogin.class);
        assertFalse(Global.isLogged);
        assertFalse(Global.settings.contains("authToken"));
        launch();
        started(ALogin.class);

        // A notification tapped now is routed to AMain; not being logged in, AMain starts ALogin
        // and finishes.
        run(Robolectric.buildActivity(ANotify.class)); // a message's notification tapped now
        open(AMain.class);
        open(ALogin.class); // the main screen asks to log in and ends
    }

    @Test
    public void exitStopsLocationTrimsImageCacheAndEnds() {
        main = loginToMain("anna", "anna123");
        java.io.File old = new java.io.File(net.lormelix.libs.HFilesystem.getDirectory("img_cache"), "old.png");
        try {
            old.createNewFile();
            // The file is 15 days old, so trimming on exit is expected to delete it.
            old.setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertFalse(shadowOf(lm).getLocationRequests("gps").isEmpty());
        SecurityManager sm = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException carrying the status. It allows
        // every other permission, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.mExit);
            // Reaching this line means the menu item did not call System.exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(sm);
        }
        // Before exit, the app finishes the activity, deletes old cache files and stops GPS
        // updates.
        assertTrue(main.isFinishing());
        assertFalse(old.exists());
        assertTrue(shadowOf(lm).getLocationRequests("gps").isEmpty());
    }
}

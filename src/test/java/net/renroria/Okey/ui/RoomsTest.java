/*
 * Tests the room search and room screens against the test server's data. roomSearch logs in as a
 * guest and opens the search from the lobby. room clicks a search row, pauses the search and opens
 * RoomActivity. The screens list is destroyed after each test. Games are read through ListView
 * rows, and picture downloads through GetProfilePics and BitmapCache. breakConnectionThen closes
 * the socket under the app to drive the failure paths. searchScreen holds the current search
 * controller so a test can resume it before opening another room.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.net.APIHelper;
import net.renroria.Okey.net.GetProfilePics;
import net.renroria.Okey.net.QueuedSocketReadListener;
import net.renroria.Okey.net.ServerManager;
import net.renroria.Okey.ui.adapters.GameDataListAdapter;
import net.renroria.Okey.utils.BitmapCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomsTest extends AppTestBase {

    /**
     * Seat layouts in seat order, so index p of a game's players maps to PLAYERS[p].
     */
    private static final int[] PLAYERS = {R.id.layoutUser1, R.id.layoutUser2, R.id.layoutUser3, R.id.layoutUser4};

    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Kept so room() can pause the search and a test can resume it before opening another room.
     */
    private ActivityController<RoomSearchActivity> searchScreen;

    @After
    public void closeScreens() {
        screens.forEach(ActivityController::destroy);
    }

    @Test
    public void searchListsTheServersRoomsAndFiltersThemByNamePrefix() {
        RoomSearchActivity search = roomSearch();
        ListView list = search.getListView();
        View first = row(list, 0);
        // Row 3 is the only VIP room in the list and the only one showing the VIP badge.
        View vip = row(list, 3);
        assertEquals("Acemiler", text(first, R.id.txtviewRoomItem_Name));
        assertEquals("24 people", text(first, R.id.txtviewRoomItem_Users));
        assertEquals("100", text(first, R.id.txtviewRoomItem_MinPoints));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imgviewRoomItem_VIP).getVisibility());
        assertEquals("VIP Salon", text(vip, R.id.txtviewRoomItem_Name));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.imgviewRoomItem_VIP).getVisibility());

        EditText edit = search.findViewById(R.id.editSearch);
        // Leading and trailing spaces and letter case are ignored, so "  uST " matches just the
        // room whose name starts with Ust.
        edit.setText("  uST ");
        idleUntil("one room", () -> list.getAdapter().getCount() == 1);
        assertEquals("Ustalar", text(row(list, 0), R.id.txtviewRoomItem_Name));
        // "lar" ends a room name but starts none, so a prefix filter leaves nothing.
        edit.setText("lar");
        idleUntil("no room", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void failedRoomListShowsTheRetryTextAndAToast() throws Exception {
        RoomSearchActivity search = roomSearch();
        ((EditText) search.findViewById(R.id.editSearch)).setText("x");
        TextView empty = search.findViewById(android.R.id.empty);
        // The "x" filter empties the list so the empty view, which doubles as the retry control,
        // is shown.
        idleUntil("the empty list", empty::isShown);

        String retry = search.getString(R.string.searchRoomEmpty_Retry);
        // Clicking the empty view while the socket is broken reloads the rooms, fails, and shows
        // the retry text and a toast.
        breakConnectionThen(empty::performClick, "the retry text", () -> retry.equals(empty.getText().toString()));
        assertTrue(ShadowToast.showedToast(search.getString(R.string.getRoomsFail)));
    }

    @Test
    public void roomListRefreshesEveryFifteenSeconds() {
        long opened = System.currentTimeMillis();
        roomSearch();
        // One returntolobby is sent when the search opens; a second one marks the periodic
        // refresh.
        assertEquals(1, sent("returntolobby").size());
        // The wait is raised to 20000 ms because the refresh comes after 15 seconds.
        idleUntil("the refresh", () -> sent("returntolobby").size() == 2, 20000);
        assertTrue(System.currentTimeMillis() - opened >= 15000);
    }

    @Test
    public void roomListsItsGamesFullestFirstWithSettingsPlayersAndPictures() {
        RoomActivity room = room(roomSearch(), 0);
        assertEquals(1, room.getIntent().getLongExtra(RoomActivity.EXTRA_ROOM_ID, -1));
        assertEquals("Acemiler", room.getIntent().getStringExtra(RoomActivity.EXTRA_ROOM_NAME));
        ListView list = room.getListView();
        idleUntil("the games", () -> list.getAdapter().getCount() == 3);
        assertEquals(1, sent("joinroom").get(0).optLong("roomId"));

        // Expected rows in display order, fullest game first: name, four settings, then the four
        // seat names, with "" for a free seat.
        String[][] games = {
            {"Dolu Masa", "5", "No", "On", "No", "Ali", "Veli", "Hasan", "Fatma"},
            {"Hizli Oyun", "3", "Yes", "Off", "No", "Oya", "Cem", "", ""},
            {"Yeni Baslayanlar", "5", "No", "On", "Yes", "Ipek", "", "", ""}};
        int[] fields = {R.id.txtviewGameItem_Name, R.id.txtviewGameItem_SettingB, R.id.txtviewGameItem_SettingE,
            R.id.txtviewGameItem_SettingG, R.id.txtviewGameItem_SettingR};
        for (int i = 0; i < games.length; i++) {
            View row = row(list, i);
            for (int f = 0; f < fields.length; f++) {
                assertEquals(games[i][f], text(row, fields[f]));
            }
            for (int p = 0; p < PLAYERS.length; p++) {
                assertEquals(games[i][fields.length + p], text(row.findViewById(PLAYERS[p]), R.id.txtviewPlayer_Name));
            }
        }
        View full = row(list, 0);
        // In the full game only the second player is a gold member.
        assertEquals(View.INVISIBLE, player(full, 0, R.id.imgviewPlayer_GoldMember).getVisibility());
        assertEquals(View.VISIBLE, player(full, 1, R.id.imgviewPlayer_GoldMember).getVisibility());

        // Pictures load asynchronously, so every occupied seat in every row must have a bitmap
        // before the pixels are checked.
        idleUntil("the players' pictures", () -> {
            for (int i = 0; i < games.length; i++) {
                for (int p = 0; p < PLAYERS.length; p++) {
                    if (!games[i][fields.length + p].isEmpty() && picture(row(list, i), p) == null) {
                        return false;
                    }
                }
            }
            return true;
        });
        // The expected first pixel is opaque, with RGB taken from the low 24 bits of
        // "901".hashCode(), which identifies the picture expected for the first player of the full
        // game.
        assertEquals(0xFF000000 | ("901".hashCode() & 0xFFFFFF), picture(row(list, 0), 0).getPixel(0, 0));
    }

    @Test
    public void aFailedPictureDownloadStartsTheNextQueuedOneAndCanBeAskedForAgain() throws Exception {
        // The handler runs on the HTTP server's threads, so the set of requested paths must be
        // concurrent.
        Set<String> asked = ConcurrentHashMap.newKeySet();
        // Port 0 lets the OS choose a free loopback port, read back later through getAddress().
        HttpServer pictureHostDown = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictureHostDown.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // 503 with length -1 sends the status with no body, so every picture download fails.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        pictureHostDown.start();
        GetProfilePics pictures = new GetProfilePics();
        try {
            // Pooled connections are evicted so that new picture requests go to the newly chosen
            // host.
            ConnectionPool.getDefault().evictAll();
            pointAt(server.tcpPort(), pictureHostDown.getAddress().getPort());
            // Nine downloads, uids 7001 to 7009, are asked for at once against the failing host.
            for (int uid = 7001; uid <= 7009; uid++) {
                pictures.getImage(String.valueOf(uid));
            }
            // The ninth path reaching the host shows queued downloads went on after earlier ones
            // failed.
            idleUntil("the queued ninth download after a failure", () -> asked.contains("/7009/picture"));
        } finally {
            pictureHostDown.stop(0);
        }

        // Pooled connections to the stopped host are dropped again before the picture host is
        // pointed back at the test server.
        ConnectionPool.getDefault().evictAll();
        pointAt(server.tcpPort(), server.httpPort());
        // getImage is repeated inside the wait, so the uid whose download failed must be accepted
        // again and end up in the cache.
        idleUntil("the picture asked for again", () -> {
            pictures.getImage("7001");
            return BitmapCache.getBitmap("7001") != null;
        });
    }

    @Test
    public void aRecycledRowOfAGameWithoutAPlayersListShowsOnlyFreeSeats() {
        // Pre-filling the cache gives the first seat a picture without any download.
        BitmapCache.putBitmap("7101", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        GameDataListAdapter adapter = new GameDataListAdapter(app,
            games("{\"gameId\":101,\"gameName\":\"Dolu\",\"players\":[{\"id\":7101,\"name\":\"Ali\",\"gold\":true}]}"));
        ViewGroup parent = new FrameLayout(app);
        View row = adapter.getView(0, null, parent);
        assertEquals("Ali", text(row.findViewById(PLAYERS[0]), R.id.txtviewPlayer_Name));

        // The replacement game has no players field, so reusing the row must clear what the
        // earlier game set.
        adapter.setData(games("{\"gameId\":104,\"gameName\":\"Yeni\"}"));
        // Returning the same view proves the adapter reused the row instead of inflating a new
        // one.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("Yeni", text(row, R.id.txtviewGameItem_Name));
        assertEquals("", text(row.findViewById(PLAYERS[0]), R.id.txtviewPlayer_Name));
        assertEquals(View.INVISIBLE, player(row, 0, R.id.imgviewPlayer_GoldMember).getVisibility());
    }

    @Test
    public void createTableAndJoiningAFreeGameOpenTheGameAndAFullGameIsIgnored() {
        RoomActivity room = room(roomSearch(), 0);
        ListView list = room.getListView();
        idleUntil("the games", () -> list.getAdapter().getCount() == 3);

        room.findViewById(R.id.btnGameSelect_CreateTable).performClick();
        Intent created = startedGame();
        assertTrue(created.getBooleanExtra(GameActivity.EXTRA_CREATE_TABLE, false));
        assertNotNull(queuedListener(created));
        assertEquals("Kemal", sent("creategame").get(0).optString("name"));
        // Still one returntolobby: creating a table from inside a room does not leave the room
        // first.
        assertEquals(1, sent("returntolobby").size());

        // Rows are laid out before clicking so the list has child views to click.
        row(list, 0);
        // Position 0 is the full game, so its click must send nothing and open nothing.
        shadowOf(list).performItemClick(0);
        // Position 1 is game 102, the only joingame sent, and it opens the game with the
        // create-table extra set.
        shadowOf(list).performItemClick(1);
        Intent joined = startedGame();
        assertTrue(joined.getBooleanExtra(GameActivity.EXTRA_CREATE_TABLE, false));
        assertNotNull(queuedListener(joined));
        assertEquals(List.of(102L),
            sent("joingame").stream().map(r -> r.optLong("gameId")).collect(Collectors.toList()));
    }

    @Test
    public void refusedRoomsShowWhyAndLeave() {
        RoomSearchActivity search = roomSearch();
        // Row 2 is a room this guest may not enter; the room answers with a dialog rather than
        // leaving at once.
        RoomActivity champions = room(search, 2);
        String notAllowed = app.getString(R.string.selectGamesNotAllowed);
        idleUntil("the refusal dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
            && notAllowed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(champions.isFinishing());
        // The dialog's negative button is what makes the room finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("leaving the room", champions::isFinishing);

        // The search was paused by room(), so it is resumed before another room is opened from it.
        searchScreen.resume();
        RoomActivity vip = room(search, 3);
        // The VIP room finishes by itself and shows its own toast instead of a dialog.
        idleUntil("the VIP refusal", vip::isFinishing);
        assertEquals(app.getString(R.string.selectGamesVipNotAllowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedGameListShowsAToastAndLeaves() throws Exception {
        // With the "dev-gold" device the VIP room is entered and its games are requested.
        useDevice("dev-gold");
        RoomActivity vipRoom = room(roomSearch(), 3);
        View progress = vipRoom.findViewById(R.id.progressbar_Header);
        // The empty view is checked only after the join was sent and the header progress bar is
        // gone, so the load has finished.
        idleUntil("the empty room", () -> !sent("joinroom").isEmpty() && progress.getVisibility() == View.GONE);
        TextView empty = vipRoom.findViewById(android.R.id.empty);
        assertTrue(empty.isShown());

        // Clicking the empty view with the socket closed reloads the games; that failure shows a
        // toast and leaves the room.
        breakConnectionThen(empty::performClick, "leaving the room", vipRoom::isFinishing);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.selectGamesFail)));
    }

    @Test
    public void typingInTheRoomsSearchBoxReturnsToTheSearchWithThatText() {
        RoomSearchActivity search = roomSearch();
        RoomActivity room = room(search, 0);
        ((EditText) room.findViewById(R.id.editSearch)).setText("Usta");

        // Typing in the room's search box finishes the room at once with RESULT_OK and the typed
        // text.
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        Intent result = shadowOf(room).getResultIntent();
        assertEquals("Usta", result.getCharSequenceExtra(RoomSearchActivity.EXTRA_SEARCH_STRING).toString());
        // Feeding the result back to the search screen shows that it copies the text into its own
        // box.
        shadowOf(search).receiveResult(room.getIntent(), Activity.RESULT_OK, result);
        assertEquals("Usta", ((EditText) search.findViewById(R.id.editSearch)).getText().toString());
    }

    /** Logs in as the device's guest and opens the room search from the lobby's search box. */
    private RoomSearchActivity roomSearch() {
        ActivityController<StartActivity> lobbyScreen = guestLobby();
        screens.add(lobbyScreen);
        StartActivity lobby = lobbyScreen.get();
        idleUntil("the login", DataStorage::isAuthorized);
        // The lobby's search box opens the room search instead of taking text.
        lobby.findViewById(R.id.editSearch).performClick();
        searchScreen = Robolectric.buildActivity(RoomSearchActivity.class, started(RoomSearchActivity.class));
        RoomSearchActivity search = open(searchScreen);
        // Four rooms is the server's full list; waiting for all of them keeps later row indexes
        // valid.
        idleUntil("the rooms", () -> search.getListAdapter().getCount() == 4);
        return search;
    }

    /** Clicks the room at that row of the search, which is paused while the room is shown. */
    private RoomActivity room(RoomSearchActivity search, int position) {
        // The row must be laid out before performItemClick can click it.
        row(search.getListView(), position);
        shadowOf(search.getListView()).performItemClick(position);
        Intent intent = started(RoomActivity.class);
        // Pausing the search mirrors it going to the background behind the room.
        searchScreen.pause();
        return open(Robolectric.buildActivity(RoomActivity.class, intent));
    }

    private <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static QueuedSocketReadListener queuedListener(Intent game) {
        return QueuedSocketReadListener.getListener(game.getIntExtra(GameActivity.EXTRA_SOCKET_READ_LISTENER_ID, -1));
    }

    private Intent startedGame() {
        idleUntil("the game screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return started(GameActivity.class);
    }

    /**
     * Closes the app's connection under it, does what the user does next, and runs the main looper one task at a
     * time until the condition holds: the reader reports the read error, then reconnects, so the session is
     * closed before idling again.
     */
    private static void breakConnectionThen(Runnable action, String what, Callable<Boolean> condition)
            throws Exception {
        // Only the raw socket is closed here, so the app discovers the break on its next read or
        // write.
        ServerManager.getInstance().getSocket().close();
        action.run();
        runTasksUntil(what, condition);
        // Closing the manager after the condition ends the broken session so later tests begin
        // from a fresh one.
        ServerManager.getInstance().close();
        // Idling afterwards runs the tasks the close queued before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The games of a room data message from the server. */
    private static ArrayList<GameData> games(String game) {
        // The game object is wrapped in a roomdataResponse for room 1 so the app's own parser
        // builds the GameData list.
        String message = "{\"type\":\"roomdataResponse\",\"roomId\":1,\"games\":[" + game + "]}";
        return ((RoomData) APIHelper.parseResponse(message).responseDataModel).getAllGameData();
    }

    private static View row(ListView list, int position) {
        // populateItems lays out the adapter's rows, so getChildAt can return the view at that
        // position.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap picture(View row, int player) {
        Drawable drawable = ((ImageView) player(row, player, R.id.imgviewPlayer_UserPic)).getDrawable();
        // Anything other than a BitmapDrawable counts as no picture yet, which the picture wait
        // relies on.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static View player(View row, int player, int id) {
        return row.findViewById(PLAYERS[player]).findViewById(id);
    }

    private static List<JSONObject> sent(String type) {
        // Filters every recorded request by its type field; a request without one has type "" and
        // never matches a real type.
        return server.requests().stream().filter(r -> r.optString("type").equals(type)).collect(Collectors.toList());
    }
}

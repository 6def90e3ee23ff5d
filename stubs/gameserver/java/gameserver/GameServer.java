// Stand-in for the Okey game server, which can't be had: speaks the app's TCP protocol (JSON lines in,
// JSON + \0 out) with in-memory state loaded from data.json, and runs its web server (WebServer).
package gameserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private static final int MAX_PLAYERS = 4;

    /** Guards all state below, also for WebServer. */
    final Object lock = new Object();
    private final File dataFile;
    private final ServerSocket tcp;
    private final WebServer web;
    private final List<Client> clients = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    final List<Map<String, String>> feedbacks = new ArrayList<>();
    JSONObject data;
    List<JSONObject> accounts;
    private List<JSONObject> rooms;
    private List<JSONObject> games;
    private int guestCount;

    /** One connected app: its socket and, once authenticated, its account, room and game (-1 = none). */
    private static class Client {
        final Socket socket;
        final OutputStream out;
        JSONObject account;
        long roomId = -1;
        long gameId = -1;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }
    }

    private GameServer(File dataFile, int tcpPort, int httpPort) throws IOException {
        this.dataFile = dataFile;
        load();
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        web = new WebServer(this, httpPort);
    }

    /** Loads the data file and starts both servers; port 0 picks a free port. */
    public static GameServer start(File dataFile, int tcpPort, int httpPort) {
        try {
            GameServer server = new GameServer(dataFile, tcpPort, httpPort);
            daemon(server::acceptLoop, "gameserver-accept");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/gameserver/data.json");
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2689;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        GameServer server = start(dataFile, tcpPort, httpPort);
        System.out.println("game server on " + server.tcpPort() + ", web on " + server.httpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isEmpty()) {
                server.broadcast(line);
            }
        }
        // Standard input ended: keep serving until the process is killed.
        Thread.currentThread().join();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return web.port();
    }

    /** Sends the line as-is to every connected client. */
    public void broadcast(String line) {
        List<Client> all;
        synchronized (lock) {
            all = new ArrayList<>(clients);
        }
        for (Client c : all) {
            send(c, line);
        }
    }

    /** Closes every client connection; their players leave their rooms and games. */
    public void dropClients() {
        drop(false);
    }

    /** Forgets all state (reloading the data file) and closes every client connection. */
    public void reset() {
        drop(true);
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        web.stop();
        dropClients();
    }

    public List<JSONObject> requests() {
        synchronized (lock) {
            return new ArrayList<>(requests);
        }
    }

    public List<Map<String, String>> feedbacks() {
        synchronized (lock) {
            return new ArrayList<>(feedbacks);
        }
    }

    // -------------------- connections

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Client c = new Client(tcp.accept());
                synchronized (lock) {
                    clients.add(c);
                }
                daemon(() -> readLoop(c), "gameserver-client");
            } catch (IOException e) {
                return; // server socket closed by stop()
            }
        }
    }

    private void readLoop(Client c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = parse(line);
                if (request == null) {
                    continue;
                }
                synchronized (lock) {
                    if (!clients.contains(c)) {
                        break;
                    }
                    requests.add(request);
                    handle(c, request);
                }
            }
        } catch (IOException ignored) {
            // connection closed
        }
        synchronized (lock) {
            if (clients.remove(c)) {
                leave(c);
            }
        }
        close(c);
    }

    private void drop(boolean reload) {
        List<Client> old;
        synchronized (lock) {
            old = new ArrayList<>(clients);
            clients.clear();
            if (reload) {
                load();
            } else {
                old.forEach(this::leave);
            }
        }
        old.forEach(GameServer::close);
    }

    private static void close(Client c) {
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void send(Client c, JSONObject message) {
        send(c, message.toString());
    }

    private static void send(Client c, String message) {
        synchronized (c) {
            try {
                c.out.write(message.getBytes(StandardCharsets.UTF_8));
                c.out.write(0);
                c.out.flush();
            } catch (IOException ignored) {
                // the reader thread sees the closed connection
            }
        }
    }

    // -------------------- state

    private void load() {
        try {
            data = parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        accounts = list(data.optJSONArray("accounts"));
        rooms = list(data.optJSONArray("rooms"));
        games = list(data.optJSONArray("games"));
        guestCount = 0;
        requests.clear();
        feedbacks.clear();
    }

    private void handle(Client c, JSONObject request) {
        String type = request.optString("type");
        if (type.equals("auth")) {
            auth(c, request);
        } else if (type.equals("ping")) {
            send(c, request);
        } else if (c.account == null) {
            return; // everything else needs an authenticated player
        } else if (type.equals("returntolobby")) {
            leave(c);
            returnToLobby(c);
        } else if (type.equals("joinroom")) {
            joinRoom(c, request.optLong("roomId"));
        } else if (type.equals("roomdata")) {
            send(c, roomData(request.optLong("roomId")));
        } else if (type.equals("playnow")) {
            playNow(c);
        } else if (type.equals("creategame")) {
            createGame(c, request.optString("name"));
        } else if (type.equals("joingame")) {
            joinGame(c, request.optLong("gameId"));
        } else if (type.equals("signlegal")) {
            signLegal(c.account.optJSONObject("legal"), request);
            send(c, json("type", "signLegalResponse", "success", true));
        }
    }

    private void auth(Client c, JSONObject request) {
        leave(c);
        c.account = null;
        boolean tokenOk = true;
        JSONObject account;
        if (request.optBoolean("guest")) {
            String deviceId = request.optString("deviceId");
            account = find(accounts, "deviceId", deviceId);
            if (account == null) {
                account = newAccount("Guest" + (++guestCount), "deviceId", deviceId);
            }
        } else {
            long fbId = request.optLong("fbId");
            tokenOk = !request.optString("token").isEmpty();
            account = find(accounts, "fbId", fbId);
            if (account == null && tokenOk) {
                account = newAccount(request.optString("name"), "fbId", fbId);
            }
        }
        if (account == null) {
            send(c, json("type", "authResponse", "success", false, "guest", false));
            return;
        }
        if (!account.has("legal")) {
            // every account has the current documents; only the data file's accounts have updates pending
            set(account, "legal", copy(data.optJSONObject("legal")));
        }
        JSONObject gdpr = account.optJSONObject("gdpr");
        String status = gdpr == null ? "active" : gdpr.optString("status");
        boolean success = tokenOk && !account.optBoolean("banned")
                && !status.equals("pendingDelete") && !status.equals("suspended");
        JSONObject response = json("type", "authResponse", "success", success,
                "playerId", account.optLong("playerId"), "name", account.optString("name"),
                "points", account.optInt("points"), "gold", account.optBoolean("gold"),
                "banned", account.optBoolean("banned"), "guest", !account.has("fbId"),
                "legal", account.optJSONObject("legal"), "gdpr", gdpr);
        send(c, response);
        if (success) {
            c.account = account;
            JSONObject notification = data.optJSONObject("notification");
            if (notification != null) {
                send(c, json("type", "mobileNotificationResponse", "text", notification.optString("text"),
                        "buttons", notification.optJSONArray("buttons")));
            }
        }
    }

    private JSONObject newAccount(String name, String idKey, Object id) {
        JSONObject account = json("playerId", nextId(accounts, "playerId"), "name", name,
                "points", data.optInt("guestPoints"), "gold", false, "banned", false, idKey, id);
        accounts.add(account);
        return account;
    }

    private void returnToLobby(Client c) {
        JSONObject best = bestRoom(c);
        send(c, json("type", "returntolobbyResponse", "bestRoomId", best == null ? -1 : best.optLong("id"),
                "rooms", new JSONArray(rooms)));
    }

    private void joinRoom(Client c, long roomId) {
        JSONObject room = find(rooms, "id", roomId);
        if (room == null || !mayEnter(c, room)) {
            boolean vip = room != null && room.optBoolean("vip") && !c.account.optBoolean("gold");
            send(c, json("type", "joinroomResponse", "success", false, "vip", vip));
            return;
        }
        enterRoom(c, room);
        send(c, json("type", "joinroomResponse", "success", true, "vip", false));
        send(c, roomData(roomId));
    }

    private JSONObject roomData(long roomId) {
        JSONArray list = new JSONArray();
        for (JSONObject game : games) {
            if (game.optLong("roomId") == roomId) {
                list.put(json("gameId", game.optLong("gameId"), "gameName", game.optString("gameName"),
                        "settings", game.optJSONObject("settings"), "players", game.optJSONArray("players")));
            }
        }
        return json("type", "roomdataResponse", "roomId", roomId, "games", list);
    }

    private void playNow(Client c) {
        for (JSONObject game : games) {
            JSONObject room = find(rooms, "id", game.optLong("roomId"));
            if (room != null && mayEnter(c, room) && game.optJSONArray("players").length() < MAX_PLAYERS) {
                sitDown(c, room, game);
                send(c, json("type", "playnowResponse", "success", true, "gameId", game.optLong("gameId")));
                return;
            }
        }
        JSONObject room = bestRoom(c);
        long gameId = room == null ? -1 : newGame(c, room, c.account.optString("name"));
        send(c, json("type", "playnowResponse", "success", room != null, "gameId", gameId));
    }

    private void createGame(Client c, String name) {
        JSONObject room = find(rooms, "id", c.roomId);
        long gameId = room == null ? -1 : newGame(c, room, name);
        send(c, json("type", "creategameResponse", "success", room != null, "gameId", gameId));
    }

    private void joinGame(Client c, long gameId) {
        JSONObject game = find(games, "gameId", gameId);
        boolean success = game != null && game.optJSONArray("players").length() < MAX_PLAYERS;
        if (success) {
            leaveGame(c);
            addPlayer(c, game);
        }
        send(c, json("type", "joingameResponse", "success", success, "gameId", gameId));
    }

    /** Signing the mandatory legal text clears everything; otherwise only what was signed. */
    private static void signLegal(JSONObject legal, JSONObject request) {
        boolean mandatory = request.optBoolean("mandatory");
        if (legal != null) {
            set(legal, "tosUpdated", legal.optBoolean("tosUpdated") && !mandatory && !request.optBoolean("tos"));
            set(legal, "ppUpdated", legal.optBoolean("ppUpdated") && !mandatory && !request.optBoolean("pp"));
            set(legal, "mandatory", legal.optBoolean("mandatory") && !mandatory);
        }
    }

    /** Creates a game in the room with default settings, seats the player at it and gives its id. */
    private long newGame(Client c, JSONObject room, String name) {
        JSONObject game = json("gameId", nextId(games, "gameId"), "roomId", room.optLong("id"), "gameName", name,
                "settings", parse(data.optJSONObject("defaultSettings").toString()), "players", new JSONArray());
        games.add(game);
        sitDown(c, room, game);
        return game.optLong("gameId");
    }

    /** A player may enter a room that is not full (unless already in it), with enough points, VIP only with gold. */
    private boolean mayEnter(Client c, JSONObject room) {
        boolean full = room.optInt("userCount") >= room.optInt("maxUsers") && room.optLong("id") != c.roomId;
        return !full && c.account.optInt("points") >= room.optInt("minPoints")
                && (!room.optBoolean("vip") || c.account.optBoolean("gold"));
    }

    /** The room with most users the player may enter, or null. */
    private JSONObject bestRoom(Client c) {
        JSONObject best = null;
        for (JSONObject room : rooms) {
            if (mayEnter(c, room) && (best == null || room.optInt("userCount") > best.optInt("userCount"))) {
                best = room;
            }
        }
        return best;
    }

    private void enterRoom(Client c, JSONObject room) {
        leave(c);
        c.roomId = room.optLong("id");
        set(room, "userCount", room.optInt("userCount") + 1);
    }

    /** Puts the player at the game, entering its room first if needed. */
    private void sitDown(Client c, JSONObject room, JSONObject game) {
        if (c.roomId != room.optLong("id")) {
            enterRoom(c, room);
        } else {
            leaveGame(c);
        }
        addPlayer(c, game);
    }

    private static void addPlayer(Client c, JSONObject game) {
        game.optJSONArray("players").put(json("id", c.account.optLong("playerId"),
                "name", c.account.optString("name"), "gold", c.account.optBoolean("gold")));
        c.gameId = game.optLong("gameId");
    }

    /** The player leaves their game and room. */
    private void leave(Client c) {
        leaveGame(c);
        JSONObject room = find(rooms, "id", c.roomId);
        if (room != null) {
            set(room, "userCount", room.optInt("userCount") - 1);
        }
        c.roomId = -1;
    }

    private void leaveGame(Client c) {
        JSONObject game = find(games, "gameId", c.gameId);
        if (game != null) {
            JSONArray left = new JSONArray();
            for (JSONObject player : list(game.optJSONArray("players"))) {
                if (player.optLong("id") != c.account.optLong("playerId")) {
                    left.put(player);
                }
            }
            set(game, "players", left);
        }
        c.gameId = -1;
    }

    // -------------------- JSON helpers (android's org.json throws checked exceptions)

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            set(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void set(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    /** The first object whose key has the given value (compared as text), or null. */
    static JSONObject find(List<JSONObject> list, String key, Object value) {
        for (JSONObject object : list) {
            if (object.has(key) && object.optString(key).equals(String.valueOf(value))) {
                return object;
            }
        }
        return null;
    }

    private static long nextId(List<JSONObject> list, String key) {
        long max = 0;
        for (JSONObject object : list) {
            max = Math.max(max, object.optLong(key));
        }
        return max + 1;
    }
}

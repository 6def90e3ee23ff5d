/*
 * Maps client actions to JSON request strings and server lines to typed Response objects. Every
 * build method starts from request(), which sets the type key, then adds its own fields and
 * serializes the object. parseResponse reads the type and dispatches to a parser that fills a
 * model, using defaults for anything missing. The ping counter is guarded by the class lock; the
 * other static fields are plain setters and getters.
 */
package net.renroria.Okey.net;

import android.content.SharedPreferences;

import java.util.ArrayList;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.gdpr.model.GDPRData;
import net.renroria.Okey.models.AuthData;
import net.renroria.Okey.models.FBUserData;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.GameSettings;
import net.renroria.Okey.models.JoinGameData;
import net.renroria.Okey.models.JoinRoomData;
import net.renroria.Okey.models.LegalModel;
import net.renroria.Okey.models.LegalResponse;
import net.renroria.Okey.models.MobileNotificationData;
import net.renroria.Okey.models.Ping;
import net.renroria.Okey.models.PlayerData;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.models.RoomInfo;
import net.renroria.Okey.models.RoomInfoVip;
import net.renroria.Okey.models.Rooms;
import net.renroria.Okey.models.StartGameData;
import net.renroria.Okey.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client side of the game server's protocol. Requests are JSON objects sent one per line;
 * every server message is one JSON object whose "type" names its ResponseType.
 */
public class APIHelper {

    /**
     * The key naming the message kind in both directions.
     */
    private static final String TYPE = "type";
    /**
     * Touched only inside buildPingRequest under the class lock, so concurrent callers get
     * distinct counters; the first ping carries 1.
     */
    private static long pingCounter = 0;
    private static SharedPreferences preferences;
    private static boolean pepsiCampaignAvailable = false;

    /**
     * The server's message types, named as the server sends them, and the reader's own
     * instructions in upper case, which the server never sends.
     */
    public enum ResponseType {
        /**
         * Constant names must match the server's type strings exactly, case included, because
         * parseResponse looks them up with valueOf; renaming a lower-case constant silently drops
         * that message. The upper-case ones are never returned by parseResponse.
         */
        RAW, ERROR, RECONNECT, PING_TIMEOUT, PING_TIMEOUT_SUSPICIOUS, PING_TIMEOUT_RECONNECT,
        authResponse, mobileNotificationResponse, returntolobbyResponse, joinroomResponse, joingameResponse,
        roomdataResponse, gamedataResponse, creategameResponse, playnowResponse, endroundResponse,
        userpointschanged, signLegalResponse, ping
    }

    public static class Response {
        public final ResponseType type;
        /**
         * Its class follows type: AuthData, MobileNotificationData, Rooms, JoinRoomData,
         * JoinGameData, RoomData, GameData, StartGameData, Integer points, LegalResponse or Ping,
         * so callers cast according to type.
         */
        public final Object responseDataModel;

        public Response(ResponseType type, Object responseDataModel) {
            this.type = type;
            this.responseDataModel = responseDataModel;
        }

        @Override
        public String toString() {
            return "Response{" + type + ", " + responseDataModel + "}";
        }
    }

    public static void setPreferences(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public static void setPepsiCampaignAvailable(boolean available) {
        pepsiCampaignAvailable = available;
    }

    public static boolean isPepsiCampaignAvailable() {
        return pepsiCampaignAvailable;
    }

    // -------------------- requests

    public static String buildGuestAuthRequest() throws JSONException {
        // org.json's put removes a key whose value is null, so with deviceID unset the request
        // carries no deviceId field at all.
        return request("auth").put("guest", true).put("deviceId", DataStorage.deviceID).toString();
    }

    public static String buildAuthRequest(FBUserData userData, String accessToken) throws JSONException {
        // The same rule applies here: a null name, email, gender or token leaves that key out
        // instead of sending null; userData itself must not be null.
        return request("auth").put("guest", false).put("deviceId", DataStorage.deviceID).put("fbId", userData.id)
            .put("name", userData.name).put("email", userData.email).put("gender", userData.gender)
            .put("token", accessToken).toString();
    }

    public static String buildReturnToLobbyRequest() throws JSONException {
        return request("returntolobby").toString();
    }

    public static String buildJoinRoomRequest(long roomId) throws JSONException {
        return request("joinroom").put("roomId", roomId).toString();
    }

    public static String buildGetRoomDataRequest(long roomId) throws JSONException {
        return request("roomdata").put("roomId", roomId).toString();
    }

    public static String buildPlayNowRequest() throws JSONException {
        return request("playnow").toString();
    }

    /**
     * @param tableName the new table's name
     */
    public static String buildCreateTableRequest(String tableName) throws JSONException {
        return request("creategame").put("name", tableName).toString();
    }

    public static String buildJoinGameRequest(long gameId) throws JSONException {
        return request("joingame").put("gameId", gameId).toString();
    }

    /**
     * This method and the optional one differ only in the mandatory flag; tos and pp say which
     * documents the player is signing.
     */
    public static String buildLegalRequestMandatory(boolean tos, boolean pp) throws JSONException {
        return buildLegalRequest(true, tos, pp);
    }

    public static String buildLegalRequestOptional(boolean tos, boolean pp) throws JSONException {
        return buildLegalRequest(false, tos, pp);
    }

    private static String buildLegalRequest(boolean mandatory, boolean tos, boolean pp) throws JSONException {
        return request("signlegal").put("mandatory", mandatory).put("tos", tos).put("pp", pp).toString();
    }

    /**
     * Makes the next ping: counters rise by one, and the time is the sending time, which the
     * server echoes back.
     */
    public static synchronized Ping buildPingRequest() {
        Ping ping = new Ping();
        // Pre-incrementing under the lock numbers pings 1, 2, 3 and so on, with no two callers
        // getting the same value.
        ping.counter = ++pingCounter;
        // Wall-clock milliseconds, so an echo can be set against the same clock; a ping sent at
        // 1000 whose echo is read at 1180 shows 180 ms passed.
        ping.time = System.currentTimeMillis();
        return ping;
    }

    public static String buildJSONPingRequest(Ping ping) throws JSONException {
        // Takes any Ping, so the text carries exactly the counter and time the given object holds.
        return request("ping").put("counter", ping.counter).put("time", ping.time).toString();
    }

    private static JSONObject request(String type) throws JSONException {
        // Every request starts here, so type is always set first; put returns the same object,
        // which lets the builders chain.
        return new JSONObject().put(TYPE, type);
    }

    // -------------------- responses

    /**
     * Returns null for text that is not a JSON object of a known server message type.
     */
    public static Response parseResponse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // getString throws when type is missing and valueOf throws for a name outside the
            // enum, and both end in the catch with null; for example "AuthResponse" is rejected
            // because the case differs.
            ResponseType type = ResponseType.valueOf(json.getString(TYPE));
            switch (type) {
                case authResponse:
                    return new Response(type, parseAuth(json));
                case mobileNotificationResponse:
                    return new Response(type, parseMobileNotification(json));
                case returntolobbyResponse:
                    return new Response(type, parseRooms(json));
                case joinroomResponse:
                    JoinRoomData joinRoomData = new JoinRoomData();
                    joinRoomData.success = JsonUtil.getBoolean(json, "success", false);
                    joinRoomData.vip = JsonUtil.getBoolean(json, "vip", false);
                    return new Response(type, joinRoomData);
                case joingameResponse:
                    JoinGameData joinGameData = new JoinGameData();
                    joinGameData.success = JsonUtil.getBoolean(json, "success", false);
                    return new Response(type, joinGameData);
                case roomdataResponse:
                    return new Response(type, parseRoomData(json));
                case gamedataResponse:
                    return new Response(type, parseGame(json));
                case creategameResponse:
                // Both start requests share one answer shape.
                case playnowResponse:
                    StartGameData startGameData = new StartGameData();
                    startGameData.success = JsonUtil.getBoolean(json, "success", false);
                    return new Response(type, startGameData);
                case endroundResponse:
                case userpointschanged:
                    // Both point messages carry only a number, boxed as Integer; a message without
                    // points yields -1, the same unknown mark DataStorage.userPoints starts with.
                    return new Response(type, Integer.valueOf(JsonUtil.getInt(json, "points", -1)));
                case signLegalResponse:
                    LegalResponse legalResponse = new LegalResponse();
                    legalResponse.success = JsonUtil.getBoolean(json, "success", false);
                    return new Response(type, legalResponse);
                case ping:
                    Ping ping = new Ping();
                    ping.counter = JsonUtil.getLong(json, "counter", 0);
                    ping.time = JsonUtil.getLong(json, "time", Long.MIN_VALUE);
                    return new Response(type, ping);
                default:
                    // the reader's own instructions never come from the server
                    return null;
            }
        } catch (Exception e) {
            // Any failure, including a malformed nested object, drops the whole message instead of
            // returning a partly filled model.
            return null;
        }
    }

    /**
     * Every field falls back to a default when absent; legal and the GDPR fields are filled only
     * when their JSON objects exist.
     */
    private static AuthData parseAuth(JSONObject json) {
        AuthData auth = new AuthData();
        auth.success = JsonUtil.getBoolean(json, "success", false);
        auth.playerId = JsonUtil.getLong(json, "playerId", -1);
        auth.name = JsonUtil.getString(json, "name", null);
        auth.points = JsonUtil.getInt(json, "points", -1);
        auth.gold = JsonUtil.getBoolean(json, "gold", false);
        auth.banned = JsonUtil.getBoolean(json, "banned", false);

        JSONObject legal = json.optJSONObject("legal");
        if (legal != null) {
            // Missing URLs stay null but missing texts become empty strings, so hasHelpUrl treats
            // both null and empty as no link while texts can be shown as they are.
            auth.legal = new LegalModel(JsonUtil.getBoolean(legal, "mandatory", false),
                JsonUtil.getBoolean(legal, "tosUpdated", false), JsonUtil.getBoolean(legal, "ppUpdated", false),
                JsonUtil.getString(legal, "tosUrl", null), JsonUtil.getString(legal, "ppUrl", null),
                JsonUtil.getString(legal, "helpUrl", null), JsonUtil.getString(legal, "title", ""),
                JsonUtil.getString(legal, "message", ""), JsonUtil.getString(legal, "footer", ""),
                JsonUtil.getString(legal, "acceptButton", ""), JsonUtil.getString(legal, "tosButton", ""),
                JsonUtil.getString(legal, "ppButton", ""));
        }

        JSONObject gdpr = json.optJSONObject("gdpr");
        if (gdpr != null) {
            // A gdpr object without enabled still creates gdprData, so hasGDPRData can be true
            // while gdprEnabled is false.
            auth.gdprEnabled = JsonUtil.getBoolean(gdpr, "enabled", false);
            auth.gdprStatus = JsonUtil.getString(gdpr, "status", null);
            auth.gdprData = new GDPRData(JsonUtil.getString(gdpr, "appId", ""), JsonUtil.getString(gdpr, "gdprId", ""),
                JsonUtil.getString(gdpr, "authToken", ""), JsonUtil.getString(gdpr, "csUrl", ""),
                JsonUtil.getString(gdpr, "gdprPortalUrl", ""), JsonUtil.getString(gdpr, "popupUrl", ""),
                JsonUtil.getString(gdpr, "pinServiceUrl", ""));
        }
        return auth;
    }

    private static MobileNotificationData parseMobileNotification(JSONObject json) throws JSONException {
        MobileNotificationData data = new MobileNotificationData();
        data.text = JsonUtil.getString(json, "text", "");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                data.buttonTexts.add(JsonUtil.getString(button, "text", ""));
                // Texts and links are added together, keeping the two lists the same length; a
                // button without a link gets null.
                data.buttonLinks.add(JsonUtil.getString(button, "link", null));
            }
        }
        // Counted from the parsed buttons, not from any count the server sends, so no buttons key
        // gives 0.
        data.buttonCount = data.buttonTexts.size();
        return data;
    }

    private static Rooms parseRooms(JSONObject json) throws JSONException {
        Rooms rooms = new Rooms();
        rooms.bestRoomId = JsonUtil.getLong(json, "bestRoomId", -1);
        JSONArray list = json.optJSONArray("rooms");
        // A missing rooms array leaves the list empty; an entry that is not an object throws, and
        // parseResponse then drops the whole message.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            // The vip flag only picks the class, so a VIP room is marked by being a RoomInfoVip;
            // all other fields are read the same way for both.
            RoomInfo room = JsonUtil.getBoolean(item, "vip", false) ? new RoomInfoVip() : new RoomInfo();
            room.id = JsonUtil.getLong(item, "id", -1);
            room.name = JsonUtil.getString(item, "name", null);
            room.userCount = JsonUtil.getInt(item, "userCount", -1);
            room.maxUsers = JsonUtil.getInt(item, "maxUsers", -1);
            room.minPoints = JsonUtil.getInt(item, "minPoints", -1);
            rooms.getAllRooms().add(room);
        }
        return rooms;
    }

    private static RoomData parseRoomData(JSONObject json) throws JSONException {
        RoomData roomData = new RoomData();
        roomData.roomId = JsonUtil.getLong(json, "roomId", -1);
        JSONArray games = json.optJSONArray("games");
        for (int i = 0; games != null && i < games.length(); i++) {
            // Each game goes through the same parser as a lone gamedataResponse.
            roomData.getAllGameData().add(parseGame(games.getJSONObject(i)));
        }
        return roomData;
    }

    private static GameData parseGame(JSONObject json) throws JSONException {
        GameData game = new GameData();
        game.gameId = JsonUtil.getLong(json, "gameId", -1);
        game.gameName = JsonUtil.getString(json, "gameName", "");

        JSONObject settings = json.optJSONObject("settings");
        // Without a settings object, gameSettings stays null rather than holding a default object.
        if (settings != null) {
            game.gameSettings = new GameSettings();
            game.gameSettings.b = JsonUtil.getInt(settings, "b", -1);
            game.gameSettings.e = optBoolean(settings, "e");
            game.gameSettings.g = optBoolean(settings, "g");
            game.gameSettings.r = optBoolean(settings, "r");
        }

        JSONArray players = json.optJSONArray("players");
        // players and playersIds are both created or both left null and are filled in step, so
        // index i names the same player in each.
        if (players != null) {
            game.players = new ArrayList<PlayerData>();
            game.playersIds = new ArrayList<String>();
            for (int i = 0; i < players.length(); i++) {
                JSONObject item = players.getJSONObject(i);
                PlayerData player = new PlayerData();
                player.id = JsonUtil.getLong(item, "id", -1);
                player.name = JsonUtil.getString(item, "name", null);
                player.isGold = JsonUtil.getBoolean(item, "gold", false);
                game.players.add(player);
                // The id in string form: 42 becomes "42", and a player without an id becomes "-1".
                game.playersIds.add("" + player.id);
            }
        }
        return game;
    }

    private static Boolean optBoolean(JSONObject json, String key) {
        // Gives three states: null when the key is missing or holds JSON null, otherwise the value
        // read through JsonUtil with false as fallback; for example {"e":true} gives TRUE and {}
        // gives null.
        return json.has(key) && !json.isNull(key) ? Boolean.valueOf(JsonUtil.getBoolean(json, key, false)) : null;
    }
}

/*
 * Outcome codes for a room data fetch; each constant holds a mutable roomData.
 */
package net.renroria.Okey.net;

import net.renroria.Okey.models.RoomData;

enum GetRoomDataResult {
    SUCCESS,
    USED_CACHE,
    FAIL,
    NOT_ALLOWED,
    ;

    RoomData roomData = null;
}

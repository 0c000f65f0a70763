/*
 * Event that carries a room id and the server's status, with a subclass supplying the answer.
 * CallSignInActivity signs in only when the status is 1; otherwise it answers false.
 */
package com.evlefen.util;

/**
 * Posted on EventBus once the server has verified a room. The subscriber answers onRoomStatus
 * with whether the patient could join the room's call service.
 */
public abstract class RoomStatusEvent {
    private final int status;
    private final String roomId;

    public RoomStatusEvent(int status, String roomId) {
        this.status = status;
        this.roomId = roomId;
    }

    public int getStatus() {
        return status;
    }

    public String getRoomId() {
        return roomId;
    }

    public abstract void onRoomStatus(boolean isRoomAvaialble);
}

package com.lanvitor.rtc.entity;

/**
 * A member of the room, as the engine reports it.
 */
public class LVUser {
    /**
     * 用户id
     */
    public String userId;

    public LVUser(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "LVUser{" + "userId='" + userId + '\'' + '}';
    }
}

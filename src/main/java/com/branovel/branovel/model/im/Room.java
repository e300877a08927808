/*
 * Pairs a room id with a count, both kept as strings.
 */
package com.branovel.branovel.model.im;

public class Room {
    public String RoomId;
    public String Count;
}

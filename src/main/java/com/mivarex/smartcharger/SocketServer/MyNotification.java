/*
 * Holds one device notification (a NotificationType plus forced-action, user-acceptance and
 * message strings) and converts it to and from a fixed-width byte record. getBytes writes three
 * 4-byte text fields and then the message into a zero-filled 268-byte buffer. fromBytes reads the
 * same offsets back and trims the zero padding, so one method's output is accepted by the other
 * when each field fits its width.
 */
package com.mivarex.smartcharger.SocketServer;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MyNotification implements Serializable  
{
    private NotificationType type;
    private String forced_action_s;
    private String usr_accept_state_s;
    private String mes;  //256Bytes

    public NotificationType getType() {
        return type;
    }

    public String getForced_action_s() {
        return forced_action_s;
    }

    public String getUsr_accept_state_s() {
        return usr_accept_state_s;
    }

    public String getMes() {
        return mes;
    }

    public void setUsr_accept_state_s(String usr_accept_state_s) {
        this.usr_accept_state_s = usr_accept_state_s;
    }

    public void setNotification(NotificationType type, String forced_action_s, String usr_accept_state_s, String mes) {
        this.type = type;
        this.forced_action_s = forced_action_s;
        this.usr_accept_state_s = usr_accept_state_s;
        this.mes = mes;
    }

    public boolean fromBytes(byte[] data)
    {
        // Fewer than 12 bytes cannot hold the three header fields; exactly 12 bytes gives an empty
        // message.
        if (data == null || data.length < 12) {
            return false;
        }
        String cmd_s = new String(data, 0, 4).trim();
        String forced_action_s = new String(data, 4, 4 ).trim();
        String usr_accept_state_s= new String(data, 8, 4).trim();
        String mes= new String(data, 12, data.length-12).trim();

        int cmd;
        try {
            // The type is sent as the decimal text of its ordinal, so "13" selects
            // SC_NOTIFY_REBOOT_CMD. Non-numeric or out-of-range values reject the record and leave
            // this object unchanged.
            cmd = Integer.parseInt(cmd_s);
        } catch (NumberFormatException e) {
            return false;
        }
        NotificationType[] types = NotificationType.values();
        if (cmd < 0 || cmd >= types.length) {
            return false;
        }
        NotificationType type = types[cmd];
        setNotification(type , forced_action_s, usr_accept_state_s, mes);
        return true;
    }

    public byte[] getBytes()
    {
        ByteBuffer data = ByteBuffer.allocate(
                4
                + 4
                + 4
                + 256);

        ((Buffer) data).position(0);

        // Each put starts at its field's fixed offset. Bytes that a short field leaves unwritten
        // stay zero, and trim() removes them on reading.
        data.put(String.valueOf(type.ordinal()).getBytes());
        ((Buffer) data).position(0 + 4);
        data.put(forced_action_s.getBytes());
        ((Buffer) data).position(0 + 4 + 4);
        data.put(usr_accept_state_s.getBytes());
        ((Buffer) data).position(0 + 4 + 4 + 4);
        data.put(mes.getBytes());
        return data.array();
    }
}

/*
 * Call connect first, since it opens the socket and streams that every other call writes or reads,
 * and disconnect last. Each packet takes the next value of seq, so numbering runs on across all
 * calls on one instance. receive skips bytes one at a time until four of them read as the magic
 * code, then reads the fixed header, then the data length plus four more bytes. fetchFirmware
 * waits only three seconds for the first answer and takes silence as no image, then requests
 * packets until their data reaches the announced size.
 */
package com.mivarex.smartcharger.stubs;

import android.os.Environment;

import com.mivarex.smartcharger.SmartChargerApp;
import com.mivarex.smartcharger.SocketServer.SCSCommand;
import com.mivarex.smartcharger.SocketServer.SCSCommandType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the Smart Charger's adb side, a device that this machine lacks. Over USB the
 * charger reaches the app through adb: here it is a TCP client of the app's socket server on this
 * machine. It handshakes, builds its requests with the app's own SCSCommand and SCSCommandType,
 * decodes the answers with them, and pushes its adb JSON files into the app's SC_cache folder
 * from the data that the run gives it. Its calls block on the socket, so a run makes them off the
 * main thread while the app's main looper runs.
 */
public class ChargerUsb {
    private static final String HANDSHAKE = "Hello Welcome";

    private final byte[] serial;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int seq = 0;

    public ChargerUsb(String serial) {
        this.serial = serial.getBytes();
    }

    /**
     * Connects to the app's server and handshakes; true when the app welcomed it.
     */
    public boolean connect() throws IOException {
        socket = new Socket("localhost", SmartChargerApp.SOCKET_SERVER_DEFAULT_PORT);
        socket.setSoTimeout(20000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        out.write("SC200 hello".getBytes());
        out.flush();
        return new String(read(HANDSHAKE.length())).equals(HANDSHAKE);
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    /** Sends a command that the app answers with none. */
    public synchronized void send(SCSCommandType type, byte[] data) throws IOException {
        out.write(packet(type, data));
        out.flush();
    }

    private byte[] packet(SCSCommandType type, byte[] data) {
        SCSCommand command = new SCSCommand();
        command.setCommand(++seq, type, 0, serial, data.length, data);
        return command.toRowBytes();
    }

    /** Sends a command and returns the app's answer. */
    public synchronized SCSCommand request(SCSCommandType type, byte[] data) throws IOException {
        send(type, data);
        return receive();
    }

    /** Sends a request as two writes, the first of split bytes, as a slow link may deliver it. */
    public synchronized SCSCommand requestInTwoParts(SCSCommandType type, byte[] data, int split) throws Exception {
        byte[] bytes = packet(type, data);
        out.write(bytes, 0, split);
        out.flush();
        Thread.sleep(600);
        out.write(bytes, split, bytes.length - split);
        out.flush();
        return receive();
    }

    private byte[] read(int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int done = 0; done < length; ) {
            int count = in.read(bytes, done, length - done);
            if (count < 0) {
                throw new IOException("The app closed the link");
            }
            done += count;
        }
        return bytes;
    }

    /**
     * Reads one packet: it starts at the magic code, as the app's own reader finds it.
     */
    private SCSCommand receive() throws IOException {
        byte[] head = read(4);
        while (SCSCommand.row_bytes_to_signed_int(head, 0) != SCSCommand.PACKET_MAGIC_CODE) {
            System.arraycopy(head, 1, head, 0, 3);
            head[3] = read(1)[0];
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(head);
        byte[] rest = read(SCSCommand.FIELD_DATA_LENGTH_POSITION);
        packet.write(rest);
        int length = SCSCommand.row_bytes_to_signed_int(rest, SCSCommand.FIELD_DATA_LENGTH_POSITION - 4);
        packet.write(read(length + 4));
        SCSCommand command = new SCSCommand();
        if (!command.fromRowBytes(packet.toByteArray())) {
            throw new IOException("Bad packet from the app");
        }
        return command;
    }

    private static void put(ByteBuffer buffer, int position, String text, int length) {
        byte[] bytes = text.getBytes();
        buffer.position(position);
        buffer.put(bytes, 0, Math.min(length, bytes.length));
    }

    /**
     * Its battery report, laid out as the app's battery dump handler reads it.
     */
    public void sendBattery(String health, String level, String voltage, String temperature, String technology,
                            String resetTime, int systemStarts, String onBattery, String screenOff, String totalRun) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(708).order(ByteOrder.LITTLE_ENDIAN);
        put(data, 88, health, 32);
        put(data, 128, level, 32);
        put(data, 192, voltage, 32);
        put(data, 224, temperature, 32);
        put(data, 256, technology, 32);
        put(data, 288, resetTime, 32);
        data.putInt(320, systemStarts);
        put(data, 324, onBattery, 128);
        put(data, 452, screenOff, 128);
        put(data, 580, totalRun, 128);
        send(SCSCommandType.SC_SOCKET_UPDATE_BATTERY_STATUS_INFO, data.array());
    }

    /**
     * Its interface addresses: charger, Bluetooth and USB MAC, as "aa:bb:cc:dd:ee:ff".
     */
    public void sendAddresses(String charger, String bluetooth, String usb) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(18);
        for (String mac : new String[]{charger, bluetooth, usb}) {
            for (String part : mac.split(":")) {
                data.put((byte) Integer.parseInt(part, 16));
            }
        }
        send(SCSCommandType.SC_SOCKET_SEND_BLE_IF_STATUS_INFO, data.array());
    }

    /**
     * Asks for the app's firmware image and fetches it packet by packet; null when the app has
     * none ready.
     */
    public byte[] fetchFirmware() throws IOException {
        send(SCSCommandType.SC_SOCKET_REQ_SC_FW_AVAILABLE, new byte[0]);
        socket.setSoTimeout(3000);
        SCSCommand available;
        try {
            available = receive();
        } catch (java.net.SocketTimeoutException e) {
            return null;
        } finally {
            socket.setSoTimeout(20000);
        }
        int size = SCSCommand.row_bytes_to_signed_int(available.data, 0);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        while (image.size() < size) {
            SCSCommand packet = request(SCSCommandType.SC_SOCKET_REQ_SC_FW_PACKET, new byte[0]);
            image.write(packet.data, 0, packet.data_length);
        }
        return image.toByteArray();
    }

    /**
     * Reports a transfer (status 0) or upgrade (status 1) result; result 0 is success.
     */
    public void sendUpgradeState(int status, int result) throws IOException {
        send(SCSCommandType.SC_SOCKET_SEND_SC_FW_UPGRADE_STATE, new byte[]{(byte) status, (byte) (result >> 8), (byte) result});
    }

    /**
     * Pushes adb_json_power_usage: pairs of uid (plain or "u0aN") and estimated power (mAh).
     */
    public void pushPowerUsage(Object... uidPower) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < uidPower.length; i += 2) {
            list.put(new JSONObject().put("uid", uidPower[i]).put("Power", uidPower[i + 1]));
        }
        push("adb_json_power_usage", new JSONObject().put("Power Usage", new JSONObject().put("Estimated Power Usage", list)));
    }

    /**
     * Pushes adb_json_mem_usage: pairs of uid (plain or "u0aN") and memory ("12MB").
     */
    public void pushMemoryUsage(String... uidMemory) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < uidMemory.length; i += 2) {
            list.put(new JSONObject().put("Uid", uidMemory[i]).put("Total", uidMemory[i + 1]).put("Memory", uidMemory[i + 1]));
        }
        push("adb_json_mem_usage", new JSONObject().put("Memory Usage", new JSONObject().put("Application Memory Usage", list)));
    }

    private void push(String name, JSONObject json) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + "/SC_cache/", name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(json.toString().getBytes());
        }
    }
}

// Stand-in for the "BT MAG" Bluetooth magnetic-stripe reader that BluetoothReader links to over
// RFCOMM. It sits on the far end of Robolectric's BluetoothSocket streams: with the shadow
// BtMagReader.Link installed (@Config(shadows = BtMagReader.Link.class)), a socket that connects to
// an address where a BtMagReader is on is wired to it; with none there the connect fails, as out
// of range. It checks each setting frame (STX 'S' function length value ETX LRC, LRC = XOR of the
// bytes before it), stores the value and answers ACK (6), or NAK (21) for a bad frame or a
// setting this model lacks. A card swiped on it (swipe) goes to the host as its track data.
package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Constructing a reader puts it in IN_RANGE under its address, where Link.connect finds it after
 * the socket connects; the reader then takes the socket's streams through link and answers frames
 * on a daemon thread until the host side closes, so swipe writes nothing (toHost is still null)
 * until a socket has connected.
 */
public class BtMagReader {
    static final Map<String, BtMagReader> IN_RANGE = new ConcurrentHashMap<String, BtMagReader>();
    static final int STX = 2, ETX = 3, ACK = 6, NAK = 21;

    /** Setting functions this model takes. */
    final Set<Integer> functions = new HashSet<Integer>(Arrays.asList(19, 23, 26, 29, 33, 76, 88, 0x50, 0x85));
    /** Stored settings, function to value. */
    public final Map<Integer, Integer> settings = new ConcurrentHashMap<Integer, Integer>();
    private OutputStream toHost;

    public BtMagReader(String address) {
        IN_RANGE.put(address, this);
    }

    /** This model has no such setting: frames for it are NAK'd. */
    public void lacks(int function) {
        functions.remove(function);
    }

    /** A card swiped through the head; a null track 1 is one the head could not read. */
    public void swipe(String track1, String track2) throws IOException {
        send(((track1 == null ? "%E?" : "%" + track1 + "?") + ";" + track2 + "?").getBytes(StandardCharsets.US_ASCII));
    }

    synchronized void send(byte[] data) throws IOException {
        toHost.write(data);
        toHost.flush();
    }

    void link(InputStream fromHost, OutputStream toHost) {
        this.toHost = toHost;
        final DataInputStream in = new DataInputStream(fromHost);
        Thread thread = new Thread("BT MAG") {
            public void run() {
                serve(in);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    void serve(DataInputStream in) {
        try {
            while (true) {
                if (in.readUnsignedByte() != STX) {
                    continue;
                }
                byte[] head = new byte[3];
                in.readFully(head);
                byte[] frame = new byte[(head[2] & 0xFF) + 6];
                frame[0] = STX;
                System.arraycopy(head, 0, frame, 1, 3);
                in.readFully(frame, 4, frame.length - 4);
                int lrc = 0;
                for (int i = 0; i < frame.length - 1; i++) {
                    lrc ^= frame[i];
                }
                int function = head[1] & 0xFF;
                boolean ok = frame[frame.length - 2] == ETX && (byte) lrc == frame[frame.length - 1]
                        && head[0] == 'S' && head[2] == 1 && functions.contains(function);
                if (ok) {
                    settings.put(function, (int) frame[4]);
                }
                send(new byte[]{(byte) (ok ? ACK : NAK)});
            }
        } catch (IOException e) {
            // the host closed the link
        }
        try {
            toHost.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /** The RFCOMM link: connect reaches the reader in range at the socket's address. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject
        BluetoothSocket socket;

        @Implementation
        protected void connect() throws IOException {
            BtMagReader reader = IN_RANGE.get(socket.getRemoteDevice().getAddress());
            if (reader == null) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            reader.link(getOutputStreamSink(), getInputStreamFeeder());
        }
    }
}

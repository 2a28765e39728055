/*
 * Stand-in printer: no real receipt printer can be had here, so this small program plays one for
 * the tests and the example. It is not a printer emulator: it answers only the queries that the
 * library sends (model id, extended id, real-time and full status, the UDP search and the UDP
 * <CE><STSMOQ><CMD><n> queries) from the model number and status bytes it is given, and keeps
 * every other byte it receives, in order, so that a test can read what a print call sent.
 * It serves TCP, UDP, and any plain input/output stream pair (serial pty, Bluetooth socket, USB
 * and BLE stand-ins).
 *
 * Run on its own: java standin.StandInPrinter MODEL [TCP_PORT] serves TCP (default 9100) and the
 * UDP ports 15000 and 15002 on every address of this host.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInPrinter implements Closeable
{
    public static final int SEARCH_PORT = 15000;
    public static final int SEARCH_REPLY_PORT = 15001;
    public static final int COMMAND_PORT = 15002;
    private static final byte[] QUERY_TAG = ascii("<CE><STSMOQ><CMD><");
    private static final byte[] REPLY_TAG = ascii("<CE><STSMOA><CMD><");

    /** The model number the printer reports. */
    public volatile int modelNumber;
    /** The four bytes of the full status (DLE EOT 20). */
    public volatile byte[] fullStatus = new byte[4];
    /** The one byte of the real-time status (DLE 1 1). */
    public volatile byte statusByte = 0;
    /** When false, the printer keeps what it receives and answers nothing. */
    public volatile boolean answering = true;
    /** How many of the next queries on a stream go unanswered (a printer that missed them). */
    public volatile int queriesToMiss = 0;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Closeable> open = new ArrayList<Closeable>();

    public StandInPrinter(int modelNumber)
    {
        this.modelNumber = modelNumber;
    }

    public static void main(String[] args) throws Exception
    {
        StandInPrinter printer = new StandInPrinter(Integer.parseInt(args[0]));
        int port = printer.serveTcp(null, args.length > 1 ? Integer.parseInt(args[1]) : 9100);
        printer.serveUdp(null);
        System.out.println("stand-in printer " + args[0] + " on TCP " + port + ", UDP " + SEARCH_PORT + " and " + COMMAND_PORT);
        Thread.currentThread().join();
    }

    /** Every byte received so far that was not a query. */
    public byte[] received()
    {
        synchronized (received)
        {
            return received.toByteArray();
        }
    }

    public void clearReceived()
    {
        synchronized (received)
        {
            received.reset();
        }
    }

    /** Waits up to timeoutMs until the kept bytes hold expected; true when they do. */
    public boolean awaitReceived(byte[] expected, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (indexOf(received(), expected) < 0)
        {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** The answer to a second-interface query code (UDP, USB control request), or null. */
    public byte[] answer(int code)
    {
        switch (code)
        {
            case 1: return ascii("C.E.");
            case 32: return new byte[] { (byte) Math.min(modelNumber, 255) };
            case 33: return twoBytes(modelNumber);
            case 16: return statusReply();
            default: return null;
        }
    }

    /** Serves a stream pair on the calling thread until the input ends or fails. */
    public void serve(InputStream in, OutputStream out) throws IOException
    {
        PushbackInputStream input = new PushbackInputStream(in, 2);
        int first;
        while ((first = input.read()) >= 0)
        {
            byte[] reply = null;
            if (first == 0x1D || first == 0x10)
            {
                int second = input.read();
                // Only GS I, DLE EOT and DLE 1 count as queries, and reply answers few of their
                // third bytes: an ESC/POS printer also answers GS I 2 and 3 and DLE EOT 1 to 4,
                // which get no reply here and are kept as ordinary bytes.
                boolean query = (first == 0x1D && second == 0x49) || (first == 0x10 && (second == 0x04 || second == 0x01));
                int third = query ? input.read() : -1;
                reply = reply(first, second, third);
                if (reply == null)
                {
                    if (third >= 0) input.unread(third);
                    if (second >= 0) input.unread(second);
                }
            }
            if (reply == null)
            {
                synchronized (received)
                {
                    received.write(first);
                }
            }
            else if (queriesToMiss > 0)
            {
                queriesToMiss--;
            }
            else if (answering)
            {
                out.write(reply);
                out.flush();
            }
        }
    }

    /** Serves a stream pair on a thread of its own. */
    public Thread serveInBackground(final InputStream in, final OutputStream out)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    serve(in, out);
                }
                catch (IOException e)
                {
                    // the other end went away
                }
            }
        }, "stand-in printer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens for TCP connections on host (null: every address) and port (0: any); returns the port. */
    public int serveTcp(String host, int port) throws IOException
    {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        remember(server);
        loop(new Runnable()
        {
            @Override
            public void run()
            {
                while (!server.isClosed())
                {
                    try
                    {
                        Socket socket = server.accept();
                        remember(socket);
                        serveInBackground(socket.getInputStream(), socket.getOutputStream());
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                }
            }
        });
        return server.getLocalPort();
    }

    /** Answers the UDP search (port 15000) and the UDP queries (port 15002) on host (null: every address). */
    public void serveUdp(String host) throws IOException
    {
        final DatagramSocket search = udpSocket(host, SEARCH_PORT);
        final DatagramSocket command = udpSocket(host, COMMAND_PORT);
        answerDatagrams(search, (message, from) -> {
            if (!ascii(message).startsWith("<CE><0000>") || !answering) return null;
            // The MAC in the reply is a fixed prefix followed by the two low bytes of modelNumber,
            // e.g. model 4660 gives 02:00:00:00:12:34, where a real device reports its own
            // hardware address.
            byte[] reply = ascii("<CE><MAC>02:00:00:00:" + String.format("%02X:%02X", modelNumber >> 8 & 0xFF, modelNumber & 0xFF));
            return new DatagramPacket(reply, reply.length, from.getAddress(), SEARCH_REPLY_PORT);
        });
        answerDatagrams(command, (query, from) -> {
            if (query.length != QUERY_TAG.length + 2 || indexOf(query, QUERY_TAG) != 0) return null;
            byte[] payload = answer(query[QUERY_TAG.length] & 0xFF);
            if (payload == null || !answering) return null;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(REPLY_TAG);
            reply.write(payload);
            reply.write('>');
            return new DatagramPacket(reply.toByteArray(), reply.size(), from.getSocketAddress());
        });
    }

    /** Turns a datagram into the one to send back, or null for none. */
    private interface DatagramAnswer
    {
        DatagramPacket replyTo(byte[] message, DatagramPacket from) throws IOException;
    }

    /** Answers the datagrams that reach socket, on a thread of its own, until it is closed. */
    private static void answerDatagrams(final DatagramSocket socket, final DatagramAnswer answer)
    {
        loop(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed())
            {
                try
                {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    DatagramPacket reply = answer.replyTo(Arrays.copyOf(buf, packet.getLength()), packet);
                    if (reply != null) socket.send(reply);
                }
                catch (IOException e)
                {
                    return;
                }
            }
        });
    }

    @Override
    public void close()
    {
        synchronized (open)
        {
            for (Closeable c : open)
            {
                try
                {
                    c.close();
                }
                catch (IOException e)
                {
                    // already closed
                }
            }
            open.clear();
        }
    }

    private byte[] reply(int first, int second, int third)
    {
        if (first == 0x1D && second == 0x49)
        {
            if (third == 0x01) return answer(32);
            if (third == 0xFF || third == 0x35) return answer(33);
        }
        if (first == 0x10 && second == 0x04 && third == 0x14) return statusReply();
        if (first == 0x10 && second == 0x01 && third == 0x01) return new byte[] { statusByte };
        return null;
    }

    private byte[] statusReply()
    {
        byte[] status = fullStatus;
        return new byte[] { 0x10, 0x0F, status[0], status[1], status[2], status[3] };
    }

    private DatagramSocket udpSocket(String host, int port) throws IOException
    {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port));
        remember(socket);
        return socket;
    }

    private void remember(Closeable c)
    {
        synchronized (open)
        {
            open.add(c);
        }
    }

    private static void loop(Runnable body)
    {
        Thread thread = new Thread(body, "stand-in printer");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] twoBytes(int value)
    {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    private static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String ascii(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Where needle starts in haystack, or -1. */
    public static int indexOf(byte[] haystack, byte[] needle)
    {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++)
        {
            for (int j = 0; j < needle.length; j++)
            {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

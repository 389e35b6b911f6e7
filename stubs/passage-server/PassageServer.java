// Stand-in for the passage server (not the real one): a UDP receiver that keeps every datagram it
// gets as one file, for the run to check.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Usage: java PassageServer.java ADDRESS PORT FOLDER [HOURS]
 * Each datagram is written whole to FOLDER/&lt;ms&gt;-&lt;n&gt;.udp (written under another name first, then
 * moved, so a reader never sees half a packet). It stops by itself after HOURS (default 4).
 */
public class PassageServer {
    public static void main(String[] args) throws Exception {
        InetAddress addr = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        Path dir = Paths.get(args[2]);
        long end = System.currentTimeMillis() + (long) (3_600_000 * (args.length > 3 ? Double.parseDouble(args[3]) : 4));
        Files.createDirectories(dir);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(addr, port))) {
            s.setSoTimeout(1000);
            System.out.println("passage server on " + addr.getHostAddress() + ":" + port + ", packets to " + dir);
            byte[] buf = new byte[65536];
            for (long n = 1; System.currentTimeMillis() < end; ) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
                String name = String.format("%d-%06d.udp", System.currentTimeMillis(), n++);
                Path part = dir.resolve(name + ".part");
                Files.write(part, Arrays.copyOf(p.getData(), p.getLength()));
                Files.move(part, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
                System.out.println(name + " " + p.getLength() + " bytes from " + p.getAddress().getHostAddress() + ":" + p.getPort());
            }
        }
    }
}

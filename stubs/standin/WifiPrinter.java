// Stand-in for a Wi-Fi receipt printer: a TCP listener on port 9100 that keeps the bytes of each
// print job (connections that send nothing, such as discovery probes, are no job).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WifiPrinter implements AutoCloseable {
  private final ServerSocket server;
  private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

  public WifiPrinter(String address) throws IOException {
    server = new ServerSocket(9100, 50, InetAddress.getByName(address));
    Thread thread = new Thread(this::serve, "wifi-printer");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept(); InputStream input = socket.getInputStream()) {
        byte[] job = input.readAllBytes();
        if (job.length > 0) jobs.add(job);
      } catch (IOException closedOrReset) {
        // The next connection is another job.
      }
    }
  }

  /** The next job's bytes, or null when none arrives within the timeout. */
  public byte[] nextJob(long timeoutMs) throws InterruptedException {
    return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}

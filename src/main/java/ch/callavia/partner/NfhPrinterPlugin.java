/*
 * Gives the web layer a clipboard copy and two ways to print plain-text order tickets. One way
 * goes through a printer service bound on this device; the other sends over TCP to a
 * private-network printer found by sweeping local subnets. buildReceiptCommand turns the text into
 * command bytes, with marker prefixes on each line choosing a style or a QR code. The binder is
 * shared through volatile fields under serviceLock; the connection fills them and printing waits
 * for them with a timeout. Printer, discovery and network tasks run in order on one background
 * thread.
 */
package ch.callavia.partner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CapacitorPlugin(name = "NfhPrinter")
public class NfhPrinterPlugin extends Plugin {
  /**
   * The service is bound explicitly by package, class and action, so the binding fails on devices
   * where that package is not installed.
   */
  private static final String SERVICE_PACKAGE = "com.incar.printerservice";
  private static final String SERVICE_CLASS = "net.nyx.printerservice.print.PrinterService";
  private static final String SERVICE_ACTION = "com.incar.printerservice.IPrinterService";
  private static final String SERVICE_DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";
  /**
   * Transaction code sent to the printer binder; its request parcel holds the SERVICE_DESCRIPTOR
   * token followed by the command byte array.
   */
  private static final int TRANSACTION_PRINT_ESCPOS = 19;

  private final Object serviceLock = new Object();
  /**
   * A single thread runs the tasks in submission order, so a long discovery sweep delays any print
   * queued after it.
   */
  private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
  private volatile IBinder printerBinder;
  /**
   * Set from the bindService result, not from the connection callback alone, so a binding request
   * still in flight is not started twice.
   */
  private volatile boolean serviceBound;

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      synchronized (serviceLock) {
        printerBinder = service;
        serviceBound = true;
        // Wakes threads blocked in awaitPrinterBinder at once instead of letting them sit out
        // their current wait slice.
        serviceLock.notifyAll();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      synchronized (serviceLock) {
        // Only the binder is cleared here; serviceBound is left unchanged, so bindPrinterService
        // returns early and later waits time out unless onServiceConnected runs again.
        printerBinder = null;
      }
    }
  };

  @Override
  public void load() {
    // Binding starts as soon as the plugin loads, so the binder is often ready before the first
    // print request arrives.
    bindPrinterService();
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    printExecutor.execute(() -> {
      // Answers false after about 1.2 seconds if no live binder appears; the call is never
      // rejected.
      boolean available = awaitPrinterBinder(1200) != null;
      JSObject result = new JSObject();
      result.put("available", available);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void copyText(PluginCall call) {
    String text = call.getString("text", "");
    if (text.isEmpty()) {
      call.reject("Testo da copiare mancante.", "CLIPBOARD_EMPTY");
      return;
    }

    // Clipboard work is moved to the UI thread; any exception there becomes a CLIPBOARD_ERROR
    // rejection instead of escaping.
    getActivity().runOnUiThread(() -> {
      try {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
          call.reject("Appunti Android non disponibili.", "CLIPBOARD_UNAVAILABLE");
          return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Link clienti NFH", text));
        JSObject result = new JSObject();
        result.put("copied", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Copia non riuscita: " + error.getMessage(), "CLIPBOARD_ERROR", error);
      }
    });
  }

  @PluginMethod
  public void print(PluginCall call) {
    String text = call.getString("text", "");
    // Text made only of whitespace is rejected here before any work is queued, but the text that
    // is sent keeps its original spacing.
    if (text.trim().isEmpty()) {
      call.reject("La comanda da stampare e vuota.");
      return;
    }

    printExecutor.execute(() -> {
      // Print waits longer than isAvailable, 2.5 seconds, because the service may still be
      // starting after the bind.
      IBinder binder = awaitPrinterBinder(2500);
      if (binder == null) {
        call.reject("Stampante NB80 non disponibile.", "PRINTER_UNAVAILABLE");
        return;
      }

      try {
        byte[] command = buildReceiptCommand(text);
        transactEscPos(binder, command);
        JSObject result = new JSObject();
        result.put("printed", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Stampa non riuscita: " + error.getMessage(), "PRINTER_ERROR", error);
      }
    });
  }

  @PluginMethod
  public void discoverNetworkPrinters(PluginCall call) {
    printExecutor.execute(() -> {
      try {
        List<String> printers = discoverPrinters();
        JSArray items = new JSArray();
        for (String ip : printers) {
          JSObject printer = new JSObject();
          printer.put("address", ip);
          // The port is fixed because discovery only probes 9100, the only port
          // validateNetworkPrinter accepts.
          printer.put("port", 9100);
          printer.put("name", "Stampante " + ip);
          items.put(printer);
        }
        JSObject result = new JSObject();
        result.put("printers", items);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Ricerca stampante non riuscita: " + error.getMessage(), "PRINTER_DISCOVERY_ERROR", error);
      }
    });
  }

  @PluginMethod
  public void testNetwork(PluginCall call) {
    String address = call.getString("address", "");
    // The port defaults to 9100 and the address to empty; validation on the worker thread rejects
    // anything else.
    int port = call.getInt("port", 9100);

    printExecutor.execute(() -> {
      try {
        // Validation runs before anything is sent, so the test page only goes to a private IPv4
        // address on port 9100.
        validateNetworkPrinter(address, port);
        String receipt = "ACME KITCHEN\nSTAMPA DI PROVA\n--------------------------\nWi-Fi: OK\nValuta: € 12.00\nTaglio automatico: OK\n--------------------------";
        sendNetwork(address, port, buildNetworkReceiptCommand(receipt));
        JSObject result = new JSObject();
        result.put("printed", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Stampa di prova non riuscita: " + error.getMessage(), "NETWORK_PRINTER_ERROR", error);
      }
    });
  }

  @PluginMethod
  public void printNetwork(PluginCall call) {
    String address = call.getString("address", "");
    int port = call.getInt("port", 9100);
    String text = call.getString("text", "");
    if (text.trim().isEmpty()) {
      call.reject("La comanda da stampare e vuota.");
      return;
    }

    printExecutor.execute(() -> {
      try {
        validateNetworkPrinter(address, port);
        sendNetwork(address, port, buildNetworkReceiptCommand(text));
        JSObject result = new JSObject();
        result.put("printed", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Stampa Wi-Fi non riuscita: " + error.getMessage(), "NETWORK_PRINTER_ERROR", error);
      }
    });
  }

  private void bindPrinterService() {
    // Returns early while a binding is pending or a binder is held. A false result or an exception
    // leaves serviceBound false, so the next awaitPrinterBinder tries to bind again.
    if (serviceBound || printerBinder != null) return;
    Intent intent = new Intent(SERVICE_ACTION);
    intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
    try {
      serviceBound = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    } catch (Exception error) {
      serviceBound = false;
    }
  }

  private IBinder awaitPrinterBinder(long timeoutMs) {
    // Fast path without the lock: a binder that is already connected and alive is returned without
    // waiting.
    if (printerBinder != null && printerBinder.isBinderAlive()) return printerBinder;
    bindPrinterService();

    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (serviceLock) {
      while ((printerBinder == null || !printerBinder.isBinderAlive()) && System.currentTimeMillis() < deadline) {
        try {
          // Waits in slices of at most 200 ms so the loop rechecks the binder and the deadline
          // often. The minimum of 1 keeps the argument above zero, because wait(0) would block
          // with no time limit. With a 1200 ms timeout and no connection, this loops about six
          // times and then gives up.
          serviceLock.wait(Math.min(200, Math.max(1, deadline - System.currentTimeMillis())));
        } catch (InterruptedException error) {
          // The interrupt flag is restored for the executor, and no binder is reported.
          Thread.currentThread().interrupt();
          return null;
        }
      }
      // Checked again after the loop because the deadline can pass, or the binder can die, between
      // waits.
      return printerBinder != null && printerBinder.isBinderAlive() ? printerBinder : null;
    }
  }

  private byte[] buildReceiptCommand(String text) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Fixed preamble bytes written at the start of every ticket, before any line is processed.
    output.write(new byte[] {0x1B, 0x40});
    output.write(new byte[] {0x1C, 0x2E});
    output.write(new byte[] {0x1B, 0x74, 0x10});
    output.write(new byte[] {0x1B, 0x32});

    // CRLF and lone CR both become LF. The limit of -1 keeps trailing empty strings, so "A\n\n"
    // yields three lines: "A", "" and "" each print.
    String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    // Line text is encoded as windows-1252; a character that set cannot represent is written as
    // the encoder's replacement byte.
    Charset charset = Charset.forName("windows-1252");

    for (String sourceLine : lines) {
      if (sourceLine.startsWith("[[NFH_QR]]")) {
        // A QR line prints only the code: the rest of the line is its data, and no text or newline
        // follows.
        writeQrCode(output, sourceLine.substring("[[NFH_QR]]".length()));
        continue;
      }

      boolean heading = sourceLine.startsWith("[[NFH_HEADING]]");
      boolean detail = sourceLine.startsWith("[[NFH_DETAIL]]");
      boolean product = sourceLine.startsWith("[[NFH_PRODUCT]]");
      boolean modifier = sourceLine.startsWith("[[NFH_MODIFIER]]");
      boolean summary = sourceLine.startsWith("[[NFH_SUMMARY]]");
      boolean pickup = sourceLine.startsWith("[[NFH_PICKUP]]");
      // Each marker is stripped from the front. No marker is a prefix of another, so at most one
      // flag is true for a line.
      String line = heading ? sourceLine.substring("[[NFH_HEADING]]".length()) :
        detail ? sourceLine.substring("[[NFH_DETAIL]]".length()) :
          product ? sourceLine.substring("[[NFH_PRODUCT]]".length()) :
            modifier ? sourceLine.substring("[[NFH_MODIFIER]]".length()) :
              summary ? sourceLine.substring("[[NFH_SUMMARY]]".length()) :
                pickup ? sourceLine.substring("[[NFH_PICKUP]]".length()) : sourceLine;
      // Tested on the text after its marker is removed. Heading and detail are checked first, so a
      // heading "ORDINE 12" gets heading styling, not emphasis.
      boolean emphasized = line.startsWith("ORDINE ") || line.startsWith("TOTALE ") || pickup;

      if (heading) {
        output.write(new byte[] {0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01, 0x1D, 0x21, 0x11});
      } else if (detail) {
        output.write(new byte[] {0x1B, 0x61, 0x01});
      } else if (emphasized) {
        output.write(new byte[] {0x1B, 0x45, 0x01, 0x1D, 0x21, 0x01});
      } else if (product || summary) {
        output.write(new byte[] {0x1B, 0x45, 0x01});
      } else if (modifier && !line.isEmpty()) {
        // The first character of a modifier line is styled separately from the rest
        output.write(new byte[] {0x1B, 0x45, 0x01});
        output.write(new byte[] {0x1D, 0x21, 0x01});
        output.write(line.substring(0, 1).getBytes(charset));
        output.write(new byte[] {0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00});
        // The rest of the line goes through the shared write below. An empty modifier line skips
        // this branch and prints as a blank line.
        line = line.substring(1);
      }

      output.write(line.getBytes(charset));
      output.write('\n');

      if (heading || detail || emphasized || product || summary || modifier) {
        // Every styled line ends with this reset so its style does not carry into the next line;
        // unmarked lines skip it.
        output.write(new byte[] {0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00, 0x1B, 0x61, 0x00});
      }
    }

    // Trailing bytes that end every ticket, on both the device path and the network path.
    output.write(new byte[] {0x1B, 0x64, 0x04});
    return output.toByteArray();
  }

  private void writeQrCode(ByteArrayOutputStream output, String data) throws Exception {
    // QR data is encoded as UTF-8, unlike the ticket text, and is centred and then set back by the
    // alignment bytes around it.
    byte[] qrData = data.getBytes(Charset.forName("UTF-8"));
    int storeSize = qrData.length + 3;
    output.write(new byte[] {0x1B, 0x61, 0x01});
    output.write(new byte[] {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
    output.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});
    output.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
    // The stored length is the data length plus 3, split into low then high byte. For example, 20
    // bytes give 23 (0x17, 0x00), and 300 bytes give 303 (0x2F, 0x01). Two bytes hold at most
    // 65535, so data longer than 65532 bytes loses its high bits.
    output.write(new byte[] {0x1D, 0x28, 0x6B, (byte) (storeSize & 0xFF), (byte) ((storeSize >> 8) & 0xFF), 0x31, 0x50, 0x30});
    output.write(qrData);
    output.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    output.write(new byte[] {0x1B, 0x61, 0x00});
  }

  private byte[] buildNetworkReceiptCommand(String text) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(buildReceiptCommand(text));
    // Only network tickets get these extra closing bytes; the device path sends
    // buildReceiptCommand output unchanged.
    output.write(new byte[] {0x1D, 0x56, 0x42, 0x00});
    return output.toByteArray();
  }

  private void sendNetwork(String address, int port, byte[] data) throws Exception {
    try (Socket socket = new Socket()) {
      // A connect attempt is abandoned after 2.5 seconds. The socket is closed by
      // try-with-resources after the flush, and no reply is read.
      socket.connect(new InetSocketAddress(address, port), 2500);
      socket.setSoTimeout(4000);
      OutputStream output = socket.getOutputStream();
      output.write(data);
      output.flush();
    }
  }

  private void validateNetworkPrinter(String address, int port) throws Exception {
    if (port != 9100) {
      throw new IllegalArgumentException("Porta stampante non valida.");
    }
    // getByName accepts a literal address or resolves a host name. The result must then be IPv4 in
    // 10/8, 172.16/12 or 192.168/16, so an empty, IPv6 or public address is rejected.
    InetAddress inetAddress = InetAddress.getByName(address);
    if (!(inetAddress instanceof Inet4Address) || !inetAddress.isSiteLocalAddress()) {
      throw new IllegalArgumentException("Indirizzo stampante non valido.");
    }
  }

  private List<String> discoverPrinters() throws Exception {
    Set<String> prefixes = new HashSet<>();
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (interfaces.hasMoreElements()) {
      NetworkInterface networkInterface = interfaces.nextElement();
      if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
      Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
      while (addresses.hasMoreElements()) {
        InetAddress address = addresses.nextElement();
        if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
        byte[] bytes = address.getAddress();
        prefixes.add((bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff));
      }
    }
    if (prefixes.isEmpty()) {
      // With no private IPv4 on any up, non-loopback interface, the call is rejected with a
      // message asking to join the venue's Wi-Fi.
      throw new IllegalStateException("Collega il dispositivo al Wi-Fi del locale.");
    }

    List<String> commonFound = new ArrayList<>();
    int[] commonHosts = {};
    for (String prefix : prefixes) {
      for (int host : commonHosts) {
        String ip = prefix + "." + host;
        if (canConnect(ip, 9100, 1000)) commonFound.add(ip);
      }
    }
    if (!commonFound.isEmpty()) {
      Collections.sort(commonFound);
      return commonFound;
    }

    // Synchronized because up to 32 probe threads add to it at the same time.
    List<String> found = Collections.synchronizedList(new ArrayList<>());
    ExecutorService scanner = Executors.newFixedThreadPool(32);
    List<Future<?>> scans = new ArrayList<>();
    for (String prefix : prefixes) {
      // Probes hosts 1 to 254 of each prefix. For one prefix, 254 probes of at most 300 ms over 32
      // threads take about eight rounds, roughly 2.4 seconds in the worst case.
      for (int host = 1; host < 255; host++) {
        String ip = prefix + "." + host;
        scans.add(scanner.submit(() -> {
          if (canConnect(ip, 9100, 300)) found.add(ip);
        }));
      }
    }
    try {
      for (Future<?> scan : scans) {
        // Waiting on every future before sorting makes sure no late probe is missing from the
        // result.
        scan.get();
      }
    } finally {
      // In finally so the pool threads are released even if waiting is interrupted.
      scanner.shutdownNow();
    }
    Collections.sort(found);
    return found;
  }

  private boolean canConnect(String address, int port, int timeout) {
    // Any failure, whether refused, timed out or unresolvable, counts as no printer; nothing is
    // thrown.
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(address, port), timeout);
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  private void transactEscPos(IBinder binder, byte[] command) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(SERVICE_DESCRIPTOR);
      data.writeByteArray(command);
      // A false return means the service did not handle this code, and it is reported as a
      // RemoteException.
      if (!binder.transact(TRANSACTION_PRINT_ESCPOS, data, reply, 0)) {
        throw new RemoteException("Comando ESC/POS non supportato");
      }
      // Rethrows an exception the service wrote into the reply. The reply byte array is then read
      // and dropped.
      reply.readException();
      reply.createByteArray();
    } finally {
      // Both parcels are returned to the pool whether the transaction succeeds or throws.
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (serviceBound) {
      try {
        getContext().unbindService(serviceConnection);
      } catch (Exception ignored) {
        // Unbinding is best effort during teardown.
      }
    }
    serviceBound = false;
    printerBinder = null;
    // shutdownNow interrupts a task that is still waiting, so awaitPrinterBinder returns null and
    // that call is rejected as unavailable.
    printExecutor.shutdownNow();
  }
}

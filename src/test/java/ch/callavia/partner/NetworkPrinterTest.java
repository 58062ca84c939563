package ch.callavia.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WifiPrinter;

/** Runs only in the test command's private network namespace, whose one site-local network is 10.77.0.0/24. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {
  static final String PRINTER_ADDRESS = "10.77.0.1";
  private static final String FEED_AND_CUT = "\u001Bd\u0004\u001DVB\u0000";
  private WifiPrinter printer;
  private Host host;

  @Before
  public void startPrinterInPrivateNetwork() throws Exception {
    List<String> siteLocal = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
      .flatMap(networkInterface -> Collections.list(networkInterface.getInetAddresses()).stream())
      .filter(address -> address instanceof Inet4Address && address.isSiteLocalAddress())
      .map(InetAddress::getHostAddress)
      .collect(Collectors.toList());
    assertEquals("not inside the test command's private network namespace",
      Collections.singletonList(PRINTER_ADDRESS), siteLocal);
    printer = new WifiPrinter(PRINTER_ADDRESS);
    host = new Host(null);
  }

  @After
  public void stopPrinter() throws Exception {
    if (printer != null) printer.close();
  }

  @Test
  public void discoveryFindsThePrinterOnTheSiteLocalNetwork() {
    assertTrue(host.call("NfhPrinter", "discoverNetworkPrinters", "{}").contains(
      "\"printers\":[{\"address\":\"" + PRINTER_ADDRESS + "\",\"port\":9100,\"name\":\"Stampante " + PRINTER_ADDRESS + "\"}]"));
  }

  @Test
  public void testNetworkPrintsTheTestReceiptWithEuroAndCut() throws Exception {
    assertTrue(host.call("NfhPrinter", "testNetwork", "{\"address\":\"" + PRINTER_ADDRESS + "\",\"port\":9100}").contains("\"printed\":true"));
    String job = new String(printer.nextJob(5000), NfhPrinterPluginTest.PRINTER_CHARSET);
    assertTrue(job.startsWith(NfhPrinterPluginTest.OPENING + "ACME KITCHEN\n") && job.contains("Valuta: \u20AC 12.00\n"));
    assertTrue(job.endsWith(FEED_AND_CUT));
  }

  @Test
  public void printNetworkPrintsTheOrderAndRefusesOtherTargets() throws Exception {
    String printerOptions = "\"address\":\"" + PRINTER_ADDRESS + "\",\"port\":9100";
    assertTrue(host.call("NfhPrinter", "printNetwork", "{" + printerOptions + ",\"text\":\"ORDINE 12\"}").contains("\"printed\":true"));
    String job = new String(printer.nextJob(5000), NfhPrinterPluginTest.PRINTER_CHARSET);
    assertEquals(NfhPrinterPluginTest.OPENING + "\u001BE\u0001\u001D!\u0001ORDINE 12\n" + NfhPrinterPluginTest.RESET
      + FEED_AND_CUT, job);

    assertTrue(host.call("NfhPrinter", "printNetwork", "{" + printerOptions + ",\"text\":\"\"}").contains("\"success\":false"));
    assertTrue(host.call("NfhPrinter", "printNetwork", "{\"address\":\"127.0.0.1\",\"port\":9100,\"text\":\"ORDINE 12\"}")
      .contains("\"code\":\"NETWORK_PRINTER_ERROR\""));
    assertTrue(host.call("NfhPrinter", "testNetwork", "{\"address\":\"" + PRINTER_ADDRESS + "\",\"port\":9101}")
      .contains("\"code\":\"NETWORK_PRINTER_ERROR\""));
    assertNull(printer.nextJob(200));
  }
}

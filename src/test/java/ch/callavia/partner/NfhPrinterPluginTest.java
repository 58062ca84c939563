package ch.callavia.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.os.Binder;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Nb80PrinterService;

@RunWith(RobolectricTestRunner.class)
public class NfhPrinterPluginTest {
  static final Charset PRINTER_CHARSET = Charset.forName("windows-1252");
  static final String OPENING = "\u001B@\u001C.\u001Bt\u0010\u001B2";
  static final String RESET = "\u001BE\u0000\u001D!\u0000\u001Ba\u0000";

  @Test
  public void isAvailableTellsWhetherTheNb80ServiceBinds() {
    Host.nb80(new Nb80PrinterService());
    assertTrue(new Host(null).call("NfhPrinter", "isAvailable", "{}").contains("\"available\":true"));
  }

  @Test
  public void withoutTheServiceNothingIsAvailableOrPrinted() {
    Host host = new Host(null);
    assertTrue(host.call("NfhPrinter", "isAvailable", "{}").contains("\"available\":false"));
    assertTrue(host.call("NfhPrinter", "print", "{\"text\":\"ORDINE 1\"}").contains("\"code\":\"PRINTER_UNAVAILABLE\""));
  }

  @Test
  public void copyTextFillsTheClipboardAndRefusesEmptyText() {
    Host host = new Host(null);
    assertTrue(host.call("NfhPrinter", "copyText", "{\"text\":\"https://example.invalid/menu\"}").contains("\"copied\":true"));
    ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
    assertEquals("https://example.invalid/menu", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(host.call("NfhPrinter", "copyText", "{\"text\":\"\"}").contains("\"code\":\"CLIPBOARD_EMPTY\""));
  }

  @Test
  public void printSendsEachKindOfLineStyledToTheNb80Service() {
    Nb80PrinterService service = new Nb80PrinterService();
    Host.nb80(service);
    Host host = new Host(null);
    String text = "[[NFH_HEADING]]Acme\\n[[NFH_DETAIL]]Ritiro 19:30\\nORDINE 12\\n[[NFH_PRODUCT]]2x Pizza\\n"
      + "[[NFH_MODIFIER]]+ Più basilico\\n[[NFH_SUMMARY]]Subtotale\\n[[NFH_PICKUP]]Pronto\\nGrazie\\n[[NFH_QR]]ORD-12";

    assertTrue(host.call("NfhPrinter", "print", "{\"text\":\"" + text + "\"}").contains("\"printed\":true"));
    assertTrue(host.call("NfhPrinter", "print", "{\"text\":\" \"}").contains("\"success\":false"));

    assertEquals(1, service.jobs.size());
    assertEquals(OPENING
      + "\u001Ba\u0001\u001BE\u0001\u001D!\u0011Acme\n" + RESET
      + "\u001Ba\u0001Ritiro 19:30\n" + RESET
      + "\u001BE\u0001\u001D!\u0001ORDINE 12\n" + RESET
      + "\u001BE\u00012x Pizza\n" + RESET
      + "\u001BE\u0001\u001D!\u0001+\u001BE\u0000\u001D!\u0000 Più basilico\n" + RESET
      + "\u001BE\u0001Subtotale\n" + RESET
      + "\u001BE\u0001\u001D!\u0001Pronto\n" + RESET
      + "Grazie\n"
      + "\u001Ba\u0001\u001D(k\u0004\u00001A2\u0000\u001D(k\u0003\u00001C\u0006\u001D(k\u0003\u00001E1"
      + "\u001D(k\u0009\u00001P0ORD-12\u001D(k\u0003\u00001Q0\u001Ba\u0000"
      + "\u001Bd\u0004", new String(service.jobs.get(0), PRINTER_CHARSET));
  }

  @Test
  public void aFailingTransactionIsAPrinterError() {
    Host.nb80(new Binder());
    assertTrue(new Host(null).call("NfhPrinter", "print", "{\"text\":\"ORDINE 7\"}").contains("\"code\":\"PRINTER_ERROR\""));
  }
}

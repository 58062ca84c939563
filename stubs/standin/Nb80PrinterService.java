// Stand-in for the NB80's built-in printer service (a system service of the device, not rebuilt
// here): a Binder that answers transaction 19 as the service does and keeps each job it was sent.
package standin;

import android.os.Binder;
import android.os.Parcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Nb80PrinterService extends Binder {
  public static final int TRANSACTION_PRINT_ESCPOS = 19;
  public final List<byte[]> jobs = new CopyOnWriteArrayList<>();

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    if (code != TRANSACTION_PRINT_ESCPOS) return false;
    data.enforceInterface("net.nyx.printerservice.print.IPrinterService");
    jobs.add(data.createByteArray());
    reply.writeNoException();
    reply.writeByteArray(new byte[0]);
    return true;
  }
}

/*
 * Keeps the MessageService from a bound connection. Only a MessageService.LocalBinder sets it, a
 * disconnect clears it, and getService throws while it is unset.
 */
package evnedor.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class EvneDorServiceConnection implements ServiceConnection {

  private MessageService service;

  @Override
  public void onServiceConnected(final ComponentName className, final IBinder binder) {
    if (binder instanceof MessageService.LocalBinder) {
      final MessageService.LocalBinder localBinder = (MessageService.LocalBinder) binder;
      service = localBinder.getService();
    }
  }

  @Override
  public void onServiceDisconnected(final ComponentName className) {
    service = null;
  }

  public MessageService getService() {
    // Read once into a local so the null check and the return see the same value.
    final MessageService service = this.service;
    if (service == null) {
      throw new RuntimeException("MessageService não iniciado");
    }
    return service;
  }
}

/**
 * Starts on construction and calls the manager's pollChannels every 25 ms while its app's
 * linkState is non-zero, then clears manager.pollThread so that another poller can be created.
 */
public final class PollThread extends Thread {
   protected BluetoothManager manager;

   public PollThread(StackAttack4 host, BluetoothManager manager) {
      this.manager = manager;
      this.start();
   }

   public void run() {
      try {
         while(this.manager != null && this.manager.app != null && this.manager.app.linkState != 0) {
            try {
               Thread.sleep(25L);
            } catch (Exception e) {
            }

            this.manager.pollChannels();
         }
      } catch (Exception e) {
      }

      this.manager.pollThread = null;
   }
}

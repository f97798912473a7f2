/**
 * On run, asks the platform to open a fixed web address, then after one second destroys and closes
 * the given MIDlet; the constructor always sets exit to true.
 */
public final class LinkThread extends Thread {

  public LinkThread(kaeruten kaeruten, boolean exitApp) {
    this.kaeruten = kaeruten;
    this.exit = true;
  }

  public final void run() {
    try
    {
        this.kaeruten.platformRequest("http://portal.example/go/games");
        if (!this.exit) {
            return;
        }
        Thread.sleep(1000L);
        this.kaeruten.destroyApp(false);
        this.kaeruten.notifyDestroyed();
    }
    catch (Exception e)
    {
    }
  }

  private kaeruten kaeruten = null;
  private boolean exit = false;
}

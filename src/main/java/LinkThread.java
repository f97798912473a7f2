import javax.microedition.midlet.MIDlet;

public final class LinkThread extends Thread {

  public LinkThread(kaeruten kaeruten, boolean exitApp) {
    this.kaeruten = kaeruten;
    // exitApp is ignored, so the app is always closed after the request.
    this.exit = true;
  }

  public final void run() {
    try
    {
        ((MIDlet)this.kaeruten).platformRequest("http://portal.example/go/games");
        if (!this.exit) {
            return;
        }
        // Gives the platform a second to handle the request before the MIDlet exits.
        Thread.sleep(1000L);
        ((GmodeBoot)this.kaeruten).destroyApp(false);
        ((MIDlet)this.kaeruten).notifyDestroyed();
    }
    catch (Exception e)
    {
    }
  }

  private kaeruten kaeruten = null;
  private boolean exit = false;
}

package testing;

class Timer extends Thread {
   private final ProtocolEngineImpl protocolEngine;
   private final int maxTimeInSeconds;

   /**
    * Erzeugt einen Timer
    *
    * @param protocolEngine die Protokollinstanz, die informiert wird,
    *                       wenn die angegebene Zeitspanne verstrichen ist
    * @param maxTimeInSeconds Zeitspanne, die gewartet wird, bis die
    *                         ProtocolEngine informiert wir
    */
   Timer(ProtocolEngineImpl protocolEngine, int maxTimeInSeconds) {
      this.protocolEngine = protocolEngine;
      this.maxTimeInSeconds = maxTimeInSeconds;
      // The thread starts inside the constructor, after both fields are set, so run() always sees
      // them.
      this.start();
   }

   /**
    * Wartet die eingestellte Zeitspanne und informiert dann die Protokollinstanz
    */
   @Override
   public void run() {
      // Interrupting the thread while it sleeps ends it silently, and ringring() is never called.
      try {
         Thread.sleep(maxTimeInSeconds * 1000);
         protocolEngine.ringring();
      } catch (InterruptedException e) {
         // hier nichts zu tun
      }
   }
}

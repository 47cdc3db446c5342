package unnamed;

public final class GameConfig {
   /**
    * None of the arguments is kept.
    */
   public GameConfig(int kind, byte carrierType,
         byte carrierId, byte carrierFeature, int deviceId,
         byte mediaContext, int carrierFormat, String carrierName, String serverUrl) {
      // makes sure the shared random generator is created
      DrawUtil.nextRandom(Integer.MAX_VALUE);
   }
}

/*
 * Exposes map helpers as static methods that forward to MapsKtJvm or MapBuilders and return their
 * results unchanged. The class keeps no state.
 */
package app.collections;

import java.util.Map;

import core.Pair;

import org.jetbrains.annotations.NotNull;

public final class MapsKt extends MapsKtBase {

   /**
    * expectedSize is passed unchecked; MapsKtJvm alone decides the result.
    */
   public static int mapCapacity(int expectedSize) { return MapsKtJvm.mapCapacity(expectedSize); }

   @NotNull
   public static Map emptyMap() { return MapBuilders.emptyMap(); }

   @NotNull
   public static Map mapOf(@NotNull Pair... pairs) { return MapBuilders.mapOf(pairs); }

   @NotNull
   public static Map linkedMapOf(@NotNull Pair... pairs) { return MapBuilders.linkedMapOf(pairs); }

   @NotNull
   public static Map pairsToMap(@NotNull Iterable pairs) { return MapBuilders.pairsToMap(pairs); }

   @NotNull
   public static Map copyToMap(@NotNull Map map) { return MapBuilders.copyToMap(map); }
}

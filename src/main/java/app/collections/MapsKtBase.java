package app.collections;

/**
 * The base MapsKt extends; its operations live in MapsKtJvm and MapBuilders.
 */
class MapsKtBase {
}

package me.pplay.thirdpay.google;

/**
 * Inventory query listener; nothing queries the inventory, so it has no calls.
 */
public interface QueryFinishedListener {
}

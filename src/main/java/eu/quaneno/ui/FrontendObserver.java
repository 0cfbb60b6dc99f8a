/*
 * Callbacks run when the main map fragment is hidden or shown.
 */
package eu.quaneno.ui;

public interface FrontendObserver {
    void onHidden();
    void onShown();
}

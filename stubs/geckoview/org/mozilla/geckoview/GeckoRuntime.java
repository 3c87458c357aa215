/*
 * Stand-in for GeckoView's GeckoRuntime (the engine is served by no registry here): holds the
 * storage delegate that confirmed login saves go to.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {

    private Autocomplete.StorageDelegate speicher;

    public static GeckoRuntime create(Context context) { return new GeckoRuntime(); }

    public void setAutocompleteStorageDelegate(Autocomplete.StorageDelegate delegate) { speicher = delegate; }

    public Autocomplete.StorageDelegate getAutocompleteStorageDelegate() { return speicher; }
}

/*
 * Records the name and attributes of the last print request in static fields for tests to read,
 * and returns no job. The values stay until the next print overwrites them.
 */
package com.weltevel.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's print service, which Robolectric lacks; it keeps the last job it was given. */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    static String jobName;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
        jobName = name;
        attributes = attrs;
        return null;
    }
}

/*
 * Registers an empty Capacitor plugin named "LookupNative" that declares no methods.
 */
package com.veltetec.lookup;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LookupNative")
public class LookupNativePlugin extends Plugin {}

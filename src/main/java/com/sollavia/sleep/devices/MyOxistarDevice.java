/*
 * Binds the library OxistarDevice to IOxistarDevice with no added behaviour; the constructor
 * passes all four arguments to the superclass unchanged.
 */
package com.sollavia.sleep.devices;

import com.sollavia.blebase.BleConnector;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.logging.LogSink;

class MyOxistarDevice extends OxistarDevice implements IOxistarDevice {
    public MyOxistarDevice(BleConnector connector, LogSink logSink, boolean oximeterData, boolean oximeterView) {
        super(connector, logSink, oximeterData, oximeterView);
    }
}

package org.melrano.transport.i2p;

/** The I2P stack; the app provides one (I2pStackModule). */
public class I2pStack {
}

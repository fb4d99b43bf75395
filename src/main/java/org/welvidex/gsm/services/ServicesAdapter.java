package org.welvidex.gsm.services;

/**
 * A ServicesListener to subclass for the events it cares about.
 */
public class ServicesAdapter implements ServicesListener {
}

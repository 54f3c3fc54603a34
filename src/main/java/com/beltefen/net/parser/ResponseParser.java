package com.beltefen.net.parser;

/**
 * Turns a reply into an object; no request sets one yet, so replies are read as text.
 */
public interface ResponseParser {
}

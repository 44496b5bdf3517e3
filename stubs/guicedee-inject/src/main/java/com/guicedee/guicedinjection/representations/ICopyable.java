package com.guicedee.guicedinjection.representations;

/**
 * Stand-in marker for objects that can be copied.
 */
public interface ICopyable<J> {
}

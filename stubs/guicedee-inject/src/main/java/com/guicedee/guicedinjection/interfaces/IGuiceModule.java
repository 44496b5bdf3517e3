package com.guicedee.guicedinjection.interfaces;

/**
 * Stand-in marker for a Guice module that GuiceContext loads as a service.
 */
public interface IGuiceModule<J extends IGuiceModule<J>> {
}

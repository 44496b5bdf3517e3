package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;

/**
 * Stand-in for the keys GuiceContext binds.
 */
public interface ObjectBinderKeys {
    Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class);
}
